/*
 * Turns undo reports that arrive over the protocol model into calls on the registered
 * UndoReportHandler extensions for one project session. Listener subscribes the session's instance
 * to the model's undoReport signal for the model's lifetime. Each report then has its document ids
 * resolved to local documents, wrapped as DocumentReferences and dispatched by kind to the
 * matching handler method.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.command.impl.UndoReportHandler
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.DocumentReferenceManager
import com.intellij.openapi.command.undo.UnexpectedUndoException
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.serviceNotFoundError
import com.jetbrains.rd.ide.model.ReportKind
import com.jetbrains.rd.ide.model.UndoReport
import com.jetbrains.rd.ide.model.UndoReportModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.document.ThinClientDocumentHost

class ThinClientUndoReportHost(private val session: ClientProjectSession) {

  companion object {
    /**
     * Looks the host up as a service of the session; if the service is not registered,
     * serviceNotFoundError is thrown instead of returning null.
     */
    fun getInstance(session: ClientProjectSession): ThinClientUndoReportHost {
      val componentManager = session as ComponentManager

      return componentManager.getService(ThinClientUndoReportHost::class.java)
             ?: throw serviceNotFoundError(componentManager, ThinClientUndoReportHost::class.java)
    }
  }

  class Listener : SolutionExtListener<UndoReportModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: UndoReportModel) {
      getInstance(session).adviseOnModel(lifetime, model)
    }
  }

  private val project = session.project

  fun adviseOnModel(lifetime: Lifetime, model: UndoReportModel) {
    model.undoReport.advise(lifetime) { processUndoReport(it) }
  }

  private fun processUndoReport(report: UndoReport) {
    val documentHost = ThinClientDocumentHost.getInstance(session.appSession)

    // Ids with no synchronizer on this client are dropped, so the handlers may get fewer files
    // than the report named, or none at all.
    val documents = report.documents.mapNotNull { documentHost.getSynchronizer(it)?.document }
    val referenceManager = DocumentReferenceManager.getInstance()
    val problemFiles = documents.map { referenceManager.create(it) }

    when (report.kind) {
      ReportKind.NON_UNDOABLE -> {
        // A missing message becomes an empty operation name.
        reportNonUndoable(report.message ?: "", problemFiles, report.isUndo)
      }

      ReportKind.CLASHING_DOCUMENTS -> {
        reportClashingDocuments(problemFiles, report.isUndo)
      }

      ReportKind.CANNOT_ADJUST -> {
        reportCannotAdjust(problemFiles, report.isUndo)
      }

      ReportKind.EXCEPTION -> {
        // Only the message is passed on, wrapped in an UnexpectedUndoException; the resolved
        // documents are not used.
        reportException(report.message, report.isUndo)
      }

      ReportKind.GENERIC -> {
        // The generic kind passes no undo/redo direction to the handler.
        reportGeneric(report.message, problemFiles)
      }
    }
  }

  private fun reportNonUndoable(operationName: String, problemFiles: List<DocumentReference>, isUndo: Boolean) {
    doWithReportHandler { it.reportNonUndoable(project, operationName, problemFiles, isUndo) }
  }

  private fun reportClashingDocuments(problemFiles: List<DocumentReference>, isUndo: Boolean) {
    doWithReportHandler { it.reportClashingDocuments(project, problemFiles, isUndo) }
  }

  private fun reportCannotAdjust(problemFiles: List<DocumentReference>, isUndo: Boolean) {
    doWithReportHandler { it.reportCannotAdjust(project, problemFiles, isUndo) }
  }

  private fun reportException(message: String?, isUndo: Boolean) {
    val exception = UnexpectedUndoException(message)
    doWithReportHandler { it.reportException(project, exception, isUndo) }
  }

  private fun reportGeneric(message: String?, problemFiles: List<DocumentReference>) {
    doWithReportHandler { it.reportGeneric(project, message, problemFiles) }
  }

  /**
   * Handlers are tried in extension order, and the first one to return true ends the loop; if none
   * does, the report has no effect.
   */
  private fun doWithReportHandler(task: (UndoReportHandler) -> Boolean) {
    for (handler in UndoReportHandler.EP_NAME.extensionList) {
      if (task(handler)) {
        break
      }
    }
  }
}
