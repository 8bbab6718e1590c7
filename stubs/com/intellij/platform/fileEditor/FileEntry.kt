// Stand-in for the host platform, not the real one.
package com.intellij.platform.fileEditor

class FileEntry
