// Stand-in for the host platform, not the real one.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

interface FileEditorOpenOptionsHint

class EditorCompositeModel

data class FileEditorOpenOptions(val requestFocus: Boolean = false, val selectAsCurrent: Boolean = true,
                                 val openMode: FileEditorManagerImpl.OpenMode? = null, val isSingletonEditorInWindow: Boolean = false,
                                 val pin: Boolean = false, val forceFocus: Boolean = false, val hints: List<FileEditorOpenOptionsHint> = emptyList())

class EditorComposite(val file: VirtualFile, val options: FileEditorOpenOptions, val allEditors: List<FileEditor>)

class TextEditorImpl(override val file: VirtualFile) : FileEditor

@Service(Service.Level.PROJECT)
class FileEditorManagerImpl : FileEditorManager() {
  enum class OpenMode { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

  val composites = CopyOnWriteArrayList<EditorComposite>()

  override val allEditors: Array<FileEditor> get() = composites.flatMap { it.allEditors }.toTypedArray()

  fun openFile(file: VirtualFile, options: FileEditorOpenOptions): EditorComposite {
    composites.firstOrNull { it.file == file }?.let { return it }
    FileDocumentManager.getInstance().getDocument(file)
    // Opens one text editor for any file; IntelliJ picks editors from the registered file editor
    // providers.
    return EditorComposite(file, options, listOf(TextEditorImpl(file))).also { composites.add(it) }
  }
}
