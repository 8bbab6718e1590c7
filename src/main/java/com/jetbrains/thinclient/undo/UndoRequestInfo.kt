package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatch

/**
 * What a frontend undo or redo did: the files, their stack sizes after it, and the patch it made.
 */
data class UndoRequestInfo(
  val fileIds: List<RdFileId>,
  val undoStackSizes: List<Int>,
  val redoStackSizes: List<Int>,
  val patch: RdPatch,
)
