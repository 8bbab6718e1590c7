/*
 * Decides, for each invocation, whether undo/redo runs only on the frontend. When speculative undo
 * is enabled, it takes the file editor from the data context, looks up its undo manager and
 * returns FrontendOnly if speculation is usable for that editor. In every other case it returns
 * null and sets no strategy here.
 */
package com.jetbrains.thinclient.undo

import com.intellij.ide.actions.UndoRedoAction
import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.platform.frontend.split.base.undo.FrontendUndoManager
import com.intellij.platform.frontend.split.base.undo.SpeculativeUndoService
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization

sealed class UndoRedoActionCustomization : BackendDelegatingActionCustomization() {
    override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? {
        if (UndoRemoteBehaviorService.isSpeculativeUndoEnabled()) {
            val editor = PlatformCoreDataKeys.FILE_EDITOR.getData(dataContext)
            val undoManager = UndoRedoAction.getUndoManager(editor, dataContext, false, false)
            if (isSpeculativeUndoAvailableForEditor(undoManager, editor)) {
                return ActionCallStrategy.FrontendOnly
            }
        }
        return null
    }
    private val modelSupport: FrontendCmdModelSupport = FrontendCmdModelSupport()
    /**
     * Only a FrontendUndoManager is checked further: the editor must map to a known model id, and
     * the project's speculative undo must not be corrupted for it. Any other manager, null
     * included, passes.
     */
    private fun isSpeculativeUndoAvailableForEditor(undoManager: UndoManager?, editor: FileEditor?): Boolean {
        if (undoManager is FrontendUndoManager) {
            if (!fileEditorWithId(editor)) return false
            val speculativeUndoService = SpeculativeUndoService.getService(undoManager.project)
            if (speculativeUndoService.isSpeculativeUndoCorrupted(editor)) return false
        }
        return true
    }

    /**
     * Converts the editor to its model id through FrontendCmdModelSupport and is true only when
     * that id is not unknown.
     */
    private fun fileEditorWithId(editor: FileEditor?): Boolean = with(modelSupport) {
        val documentModelId: RdFileEditorIdStrict = toModel(editor)
        !documentModelId.isUnknown()
    }
}
