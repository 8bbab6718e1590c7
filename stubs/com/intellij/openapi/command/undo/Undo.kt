// Stand-in for the host platform, not the real one.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

interface UndoManager

data class DocumentReference(val document: Document)

class DocumentReferenceManager private constructor() {
  fun create(document: Document): DocumentReference = DocumentReference(document)

  companion object {
    // Gives a new manager per call, unlike IntelliJ's application service.
    fun getInstance(): DocumentReferenceManager = DocumentReferenceManager()
  }
}

class UnexpectedUndoException(message: String?) : Exception(message)

interface UndoableAction {
  fun undo()
  fun redo()
}
