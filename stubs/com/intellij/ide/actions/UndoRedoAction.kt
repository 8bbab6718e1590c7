// Stand-in for the host platform, not the real one.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.platform.frontend.split.base.undo.FrontendUndoManager
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization

class UndoRedoAction(private val isUndo: Boolean) {
  val actionId: String get() = if (isUndo) "\$Undo" else "\$Redo"

  fun actionPerformed(dataContext: DataContext) {
    val editor = PlatformCoreDataKeys.FILE_EDITOR.getData(dataContext)
    val undoManager = getUndoManager(editor, dataContext, true, isUndo) as FrontendUndoManager
    val strategy = BackendDelegatingActionCustomization.chooseStrategy(dataContext, actionId)
    undoManager.undoOrRedo(editor, isUndo, frontendOnly = strategy == ActionCallStrategy.FrontendOnly)
  }

  companion object {
    /**
     * Ignores the editor and both flags, taking the manager only from the project in the data
     * context; IntelliJ falls back to the application-wide undo manager when there is no project.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getUndoManager(editor: FileEditor?, dataContext: DataContext, isActionPerformed: Boolean, isUndo: Boolean): UndoManager? =
      FrontendUndoManager.getInstance(PlatformCoreDataKeys.PROJECT.getData(dataContext))
  }
}
