// Stand-in for the host platform, not the real one.
package com.intellij.platform.undo.split

import com.jetbrains.rd.ide.model.RdStackSizeItem

val RdStackSizeItem.isUndoCorrupted: Boolean get() = undoStackSize < 0 || redoStackSize < 0
