// Stand-in for the host platform, not the real one.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

interface FileEditor {
  val file: VirtualFile
}

abstract class FileEditorManager {
  abstract val allEditors: Array<FileEditor>

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service<FileEditorManagerImpl>()
  }
}

class FileDocumentManager private constructor() {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  /**
   * Always UTF-8 and never null; IntelliJ uses the file's charset and gives null for binary files.
   */
  fun getDocument(file: VirtualFile): Document = documents.computeIfAbsent(file) { Document(String(file.contentsToByteArray(), Charsets.UTF_8)) }

  fun getCachedDocument(file: VirtualFile): Document? = documents[file]

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance(): FileDocumentManager = instance
  }
}
