// Stand-in for the host platform, not the real one.
package com.intellij.platform.frontend.split.base.undo

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentChangeItem
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile

interface SpeculativeUndoService {
  fun markSpeculativeUndoCorrupted(editor: FileEditor?)
  fun isSpeculativeUndoCorrupted(editor: FileEditor?): Boolean

  fun undoOrRedoSpeculatively(editor: FileEditor?, isUndo: Boolean)

  companion object {
    fun getService(project: Project?): SpeculativeUndoService = (project ?: ApplicationManager.getApplication()).service()
  }
}

/**
 * Undo and redo stacks per file. An undo or redo runs as a command; for a protocol file, the document's
 * new version (its undo depth, 0 at first) goes into the change scope that is open.
 */
@Service(Service.Level.APP, Service.Level.PROJECT)
class FrontendUndoManager(val project: Project?) : UndoManager {
  constructor() : this(null)

  private val undoStacks = HashMap<VirtualFile?, ArrayDeque<UndoableAction>>()
  private val redoStacks = HashMap<VirtualFile?, ArrayDeque<UndoableAction>>()

  @Synchronized
  fun undoableActionPerformed(file: VirtualFile?, action: UndoableAction) {
    undoStacks.getOrPut(file) { ArrayDeque() }.addLast(action)
    redoStacks.remove(file)
  }

  @Synchronized
  fun getUndoStackSize(file: VirtualFile?): Int = undoStacks[file]?.size ?: 0

  @Synchronized
  fun getRedoStackSize(file: VirtualFile?): Int = redoStacks[file]?.size ?: 0

  /** Frontend-only undo and redo are speculative; the others are the backend's to run. */
  fun undoOrRedo(editor: FileEditor?, isUndo: Boolean, frontendOnly: Boolean) {
    if (frontendOnly) SpeculativeUndoService.getService(project).undoOrRedoSpeculatively(editor, isUndo)
  }

  fun undoOrRedoLocally(editor: FileEditor?, isUndo: Boolean) {
    val file = editor?.file
    CommandProcessor.getInstance().executeCommand(project, {
      synchronized(this) {
        val action = (if (isUndo) undoStacks else redoStacks)[file]?.removeLastOrNull() ?: return@executeCommand
        (if (isUndo) redoStacks else undoStacks).getOrPut(file) { ArrayDeque() }.addLast(action)
        if (isUndo) action.undo() else action.redo()
        val fileId = (file as? IProtocolVirtualFile)?.fileId ?: return@executeCommand
        ChangeScope.current?.pushChange(RdDocumentChangeItem(RdDocumentIdWithFileId(fileId), RdDocumentVersion(getUndoStackSize(file))))
      }
    }, if (isUndo) "Undo" else "Redo", null, editor)
  }

  companion object {
    fun getInstance(project: Project?): FrontendUndoManager = (project ?: ApplicationManager.getApplication()).service()
  }
}
