package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.base.undo.FrontendUndoManager
import com.intellij.platform.frontend.split.base.undo.SpeculativeUndoService
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rdclient.patches.getEngine
import com.jetbrains.thinclient.frontendAppSession

/**
 * Runs undo and redo on the frontend at once and sends them to the backend as requests. Keeps, per
 * file, how many were performed and whether the backend found the undo corrupted.
 */
class SpeculativeUndoServiceImpl(private val project: Project?) : SpeculativeUndoService {
  /**
   * The no-argument form serves with a null project.
   */
  constructor() : this(null)

  val undoPerformedCounters = UndoPerformedCounters()

  private val modelSupport = FrontendCmdModelSupport()

  /**
   * A null editor, or one without a file, gives an empty list. Its counters and corrupted flag are
   * then kept under the empty id list.
   */
  private fun fileIds(editor: FileEditor?): List<RdFileId> = with(modelSupport) { listOfNotNull(editor?.file?.toModel()) }

  override fun markSpeculativeUndoCorrupted(editor: FileEditor?) {
    undoPerformedCounters.markUndoCorrupted(fileIds(editor))
  }

  override fun isSpeculativeUndoCorrupted(editor: FileEditor?): Boolean = undoPerformedCounters.isUndoCorrupted(fileIds(editor))

  override fun undoOrRedoSpeculatively(editor: FileEditor?, isUndo: Boolean) {
    val session = frontendAppSession
    val requestInfo = undoAndCollectPatch(session, editor, isUndo)
    // Counted after the local undo and before the request goes out, once per file of the editor.
    undoPerformedCounters.incrementUndoCounter(requestInfo.fileIds)
    val request = FrontendUndoRequest(session, requestInfo.patch, null, project, modelSupport.toModel(editor), isUndo, editor, requestInfo)
    session.getEngine().sendRequest(request)
  }

  /**
   * Performs the frontend undo or redo of the editor inside an accumulating session and returns what
   * it collected, with the stack sizes after it.
   */
  fun undoAndCollectPatch(session: ClientAppSession, editor: FileEditor?, isUndo: Boolean): UndoRequestInfo {
    val undoManager = FrontendUndoManager.getInstance(project)
    val cookie = session.getEngine().openAccumulatingSession(false, "speculative undo", ChangeReason.UNKNOWN, project)
    // use closes the cookie even when the undo throws. The patch is read from the session after it
    // has closed.
    cookie.use { undoManager.undoOrRedoLocally(editor, isUndo) }
    val file = editor?.file
    val fileIds = fileIds(editor)
    // One size per file id, all read for the editor's single file. With 3 edits, one undo gives
    // undo size 2 and redo size 1.
    return UndoRequestInfo(fileIds, fileIds.map { undoManager.getUndoStackSize(file) }, fileIds.map { undoManager.getRedoStackSize(file) },
                           cookie.session.changeScope.toPatch())
  }

  companion object {
    fun getService(project: Project?): SpeculativeUndoServiceImpl = SpeculativeUndoService.getService(project) as SpeculativeUndoServiceImpl
  }
}
