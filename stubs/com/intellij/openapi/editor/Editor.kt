// Stand-in for the host platform, not the real one.
package com.intellij.openapi.editor

interface Editor

class Document(var text: String)
