/*
 * Represents a speculative undo or redo for one file editor that is sent to the backend. The model
 * carries the file ids and undo/redo stack sizes from the current UndoRequestInfo. When the
 * request is redone during a rebase, the local speculative undo service performs the undo or redo
 * again and collects a fresh patch. Because requestInfo is replaced at that point, any later model
 * reflects the new sizes. FrontendCmdHandler and FrontendStackSizeHandler recognize patches of
 * this request type.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.base.undo.SpeculativeUndoService
import com.jetbrains.rd.ide.document.getInitialDocVersion
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession

internal class FrontendUndoRequest(
  session: ClientAppSession,
  initialPatch: RdPatch,
  resetUndoHistoryToken: ResetUndoHistoryToken?,
  private val project: Project?,
  private val fileEditorId: RdFileEditorIdStrict,
  val isUndo: Boolean,
  val editor: FileEditor?,
  private var requestInfo: UndoRequestInfo,
) : FrontendAsyncRequestWithImmediateResult(session, initialPatch, resetUndoHistoryToken) {
  /**
   * With no project, the project id field of the model is null.
   */
  override fun createModel(): RdRequest {
    return RdUndoRedoRequest(
      fileEditorId,
      requestInfo.fileIds,
      requestInfo.undoStackSizes,
      requestInfo.redoStackSizes,
      isUndo,
      project?.getRdProjectId()
    )
  }

  override fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch {
    val undoHost = SpeculativeUndoServiceImpl.getService(project)
    // The reassignment happens before the patch check, so requestInfo is updated even when an
    // empty patch is returned.
    requestInfo = undoHost.undoAndCollectPatch(session, editor, isUndo)
    val undoRedoPatch = requestInfo.patch
    // a patch that brings any item back to the initial document version is replaced with an empty one
    return if (undoRedoPatch.updatedItemVersions.any { it == getInitialDocVersion() }) FrontendAsyncRequest.emptyPatch else undoRedoPatch
  }

  override fun debugDescription(): String = "Speculative Undo/Redo"

  /**
   * Corruption is recorded against the same editor this request was created for.
   */
  fun markUndoCorrupted() {
    SpeculativeUndoService.getService(project).markSpeculativeUndoCorrupted(editor)
  }
}
