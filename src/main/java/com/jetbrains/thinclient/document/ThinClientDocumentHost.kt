package com.jetbrains.thinclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

/**
 * The documents that the frontend has for backend document ids.
 */
class ThinClientDocumentHost {
  /**
   * Pairs a backend document id with the frontend document. getSynchronizer builds a new one on
   * each call, so two lookups never give the same instance.
   */
  class Synchronizer(val documentId: RdDocumentId, val document: Document)

  /**
   * The synchronizer of the document loaded for the id's file, or null when the frontend has none.
   */
  fun getSynchronizer(documentId: RdDocumentId): Synchronizer? {
    val file = ThinClientVirtualFileManager.getInstance().getVirtualFile(documentId) ?: return null
    /**
     * getCachedDocument loads nothing, so a known file whose document the frontend has not loaded
     * yet still gives null.
     */
    val document = FileDocumentManager.getInstance().getCachedDocument(file) ?: return null
    return Synchronizer(documentId, document)
  }

  companion object {
    fun getInstance(session: ClientAppSession): ThinClientDocumentHost = (session as ComponentManager).service()
  }
}
