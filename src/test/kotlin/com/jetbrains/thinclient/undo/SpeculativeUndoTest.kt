/*
 * Tests speculative undo end to end. An editor opened by a backend request gets no-op undoable
 * actions, speculative undo is switched on in the Registry, and undo runs through UndoRedoAction.
 * The tests check the sent RdUndoRedoRequest and its patch, redo on rebase, and the per-file
 * counters of SpeculativeUndoServiceImpl. They also check the action strategy chosen for the undo
 * action ids, and how backend undo reports are routed to UndoReportHandler implementations. The
 * registry key is reset after every test.
 */
package com.jetbrains.thinclient.undo

import com.intellij.ide.actions.UndoRedoAction
import com.intellij.ide.impl.UndoRemoteBehaviorService
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.impl.UndoReportHandler
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.command.undo.UnexpectedUndoException
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.TextEditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.frontend.split.base.undo.FrontendUndoManager
import com.jetbrains.rd.ide.model.RdDocumentChangeItem
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rd.ide.model.RdUndoRedoRequest
import com.jetbrains.rd.ide.model.ReportKind
import com.jetbrains.rd.ide.model.UndoReport
import com.jetbrains.rdclient.actions.ActionCallStrategy.BackendOnly
import com.jetbrains.rdclient.actions.ActionCallStrategy.FrontendOnly
import com.jetbrains.rdclient.actions.ActionCallStrategy.FrontendSpeculativeWithBackendCheck
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.thinclient.StandInTest
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class SpeculativeUndoTest : StandInTest() {
  private val id get() = backend.fileId("a.txt")
  private val undoManager get() = FrontendUndoManager.getInstance(project)
  private val service get() = SpeculativeUndoServiceImpl.getService(project)

  @AfterEach
  fun speculativeUndoOff() = Registry.setValue(UndoRemoteBehaviorService.SPECULATIVE_UNDO_KEY, false)

  private fun openEditor(edits: Int): FileEditor {
    // Requests focus and selection as current, with no open mode.
    backend.openComposite("a.txt", OpenWithFocusRequest(true, true, null, false, false, false))
    // Waits until the host has assigned ids, that is, until the composite is fully open.
    waitFor { project.service<FileEditorManagerImpl>().allEditors.any { FrontendFileEditorHost.getFileEditorId(it) != null } }
    val editor = project.service<FileEditorManagerImpl>().allEditors.single()
    // Records edits no-op undoable actions for the file, so its undo stack size equals edits.
    repeat(edits) { undoManager.undoableActionPerformed(editor.file, object : UndoableAction { override fun undo() {}; override fun redo() {} }) }
    // Switched on last; speculativeUndoOff turns it off again after the test.
    Registry.setValue(UndoRemoteBehaviorService.SPECULATIVE_UNDO_KEY, true)
    return editor
  }

  /**
   * A minimal data context that answers only the project and fileEditor keys; any other key gives
   * null.
   */
  private fun context(editor: FileEditor?) = DataContext { mapOf<String, Any?>("project" to project, "fileEditor" to editor)[it] }

  /**
   * The strategy BackendDelegatingActionCustomization picks for the action id in that context.
   */
  private fun strategy(actionId: String, editor: FileEditor?) = BackendDelegatingActionCustomization.chooseStrategy(context(editor), actionId)

  @Test
  fun `speculative undo sends its request, is redone on rebase, and a corrupted stack size marks the editor`() {
    val editor = openEditor(3)
    UndoRedoAction(true).actionPerformed(context(editor))
    // Exactly one request reaches the backend.
    val sent = backend.requests.single()
    val editorId = RdFileEditorIdStrict(FrontendFileEditorHost.getFileEditorId(editor))
    // With three edits, one undo leaves an undo stack of 2 and a redo stack of 1, sizes measured
    // after the local undo; the request also carries the host's editor id and the file id.
    assertEquals(RdUndoRedoRequest(editorId, listOf(id), listOf(2), listOf(1), true, RdProjectId(project.name)), sent.request)
    // The collected patch carries the document at version 2.
    assertTrue(RdDocumentChangeItem(RdDocumentIdWithFileId(id), RdDocumentVersion(2)) in sent.patch.changes)

    backend.sendPatch(RdPatch(emptyList()))
    // After an empty incoming patch the stacks read 1 and 2, one step past the 2 and 1 that the
    // request reported.
    assertEquals(listOf(1, 2), listOf(undoManager.getUndoStackSize(editor.file), undoManager.getRedoStackSize(editor.file)))
    // Undo stays on the frontend while the file is not marked corrupted.
    assertEquals(FrontendOnly, strategy("\$Undo", editor))
    // An answer whose stack size item the service takes as corruption marks the editor's file,
    // after which undo goes to the backend.
    backend.answer(sent, RdPatch(listOf(RdStackSizeItem(editorId, -1, 0))))
    assertTrue(service.isSpeculativeUndoCorrupted(editor))
    assertEquals(BackendOnly, strategy("\$Undo", editor))
  }

  @Test
  fun `redo on rebase is an empty patch once the document is back at its initial version`() {
    val editor = openEditor(2)
    // A fresh request on each call, for the same editor and with empty request info.
    fun request() = FrontendUndoRequest(standIn.session, FrontendAsyncRequest.emptyPatch, null, project, RdFileEditorIdStrict(null), true, editor,
                                        UndoRequestInfo(emptyList(), emptyList(), emptyList(), FrontendAsyncRequest.emptyPatch))
    // With two edits, the first redo on rebase produces a real patch; the second finds the
    // document back at its initial version and returns the shared emptyPatch itself.
    assertNotSame(FrontendAsyncRequest.emptyPatch, request().doRedo(FrontendRebaseSession()))
    assertSame(FrontendAsyncRequest.emptyPatch, request().doRedo(FrontendRebaseSession()))
  }

  @Test
  fun `undo actions stay on the frontend only for a known editor with speculative undo on`() {
    // With no editor, undo goes to the backend.
    assertEquals(BackendOnly, strategy("\$Undo", null))
    val editor = openEditor(0)
    // Undo and redo stay local for the host's editor, but a TextEditorImpl made directly for the
    // same file has no host id and goes to the backend.
    assertEquals(listOf(FrontendOnly, FrontendOnly, BackendOnly), listOf(strategy("\$Undo", editor), strategy("\$Redo", editor), strategy("\$Undo", TextEditorImpl(editor.file))))
    // The history actions run speculatively with a backend check, even with no editor.
    assertEquals(listOf(FrontendSpeculativeWithBackendCheck, FrontendSpeculativeWithBackendCheck), listOf(strategy("ClearUndoHistory", null), strategy("DumpUndoHistory", null)))
  }

  @Test
  fun `performed counters take the smallest, and a corrupted file counts 0 until reset`() {
    // Two file ids built directly, with no editor involved.
    val (a, b) = listOf(RdFileIdOld("file", "a"), RdFileIdOld("file", "b"))
    val counters = service.undoPerformedCounters
    counters.incrementUndoCounter(listOf(a, b))
    counters.incrementUndoCounter(listOf(a))
    // a was counted twice and b once; a query over both takes the smallest, 1.
    assertEquals(1, counters.getUndoCounter(listOf(a, b)))
    counters.markUndoCorrupted(listOf(a))
    counters.incrementUndoCounter(listOf(a))
    // Once marked corrupted, a reads 0 even after another increment, and a set containing a reads
    // as corrupted.
    assertEquals(listOf(0, true), listOf(counters.getUndoCounter(listOf(a)), counters.isUndoCorrupted(listOf(a, b))))
    // The reset reports true here; afterwards the counter still reads 0 and a is no longer
    // corrupted.
    assertTrue(counters.resetUndoCorrupted(listOf(a)))
    assertEquals(listOf(0, false), listOf(counters.getUndoCounter(listOf(a)), counters.isUndoCorrupted(listOf(a))))
    assertFalse(service.isSpeculativeUndoCorrupted(null))
    service.markSpeculativeUndoCorrupted(null)
    // With no editor the file id list is empty, so marking it corrupts the empty list itself,
    // whose counter reads 0.
    assertEquals(listOf(true, 0), listOf(service.isSpeculativeUndoCorrupted(null), counters.getUndoCounter(emptyList())))
  }

  @Test
  fun `each undo report reaches the handlers in order up to the first that accepts, with the frontend's documents`() {
    // Loads the file and its document, so the reports can refer to a document the frontend holds.
    val document = FileDocumentManager.getInstance().getDocument(runBlocking { manager.ensureFilePropertiesLoaded(id) }!!)
    // The second id has no frontend file, so it is missing from the references that the handlers
    // receive.
    val documents = listOf(RdDocumentIdWithFileId(id), RdDocumentIdWithFileId(backend.fileId("missing.txt")))
    // The reports list lives in the companion and is shared, so it is cleared before sending.
    reports.clear()
    // One report of each ReportKind, in enum order.
    ReportKind.entries.forEach { backend.sendUndoReport(UndoReport(it, "m", documents, true)) }
    val seen = listOf(DocumentReference(document))
    // Each report reaches Rejecting, which declines, then Accepting, which accepts; the exception
    // report carries the message and no files.
    assertEquals(listOf("non-undoable m $seen", "clashing $seen", "cannot adjust $seen", "exception m", "generic m $seen").flatMap { listOf("Rejecting $it", "Accepting $it") },
                 reports)
  }

  companion object {
    /**
     * Companion-level, so every handler instance appends to the same list.
     */
    val reports = ArrayList<String>()
  }

  /**
   * Each report method logs the simple class name with the report text, then returns accepts.
   */
  open class Rejecting(private val accepts: Boolean = false) : UndoReportHandler {
    private fun report(text: String) = accepts.also { reports.add("${javaClass.simpleName} $text") }
    override fun reportNonUndoable(project: Project?, operationName: String, problemFiles: Collection<DocumentReference>, isUndo: Boolean) = report("non-undoable $operationName $problemFiles")
    override fun reportClashingDocuments(project: Project?, problemFiles: Collection<DocumentReference>, isUndo: Boolean) = report("clashing $problemFiles")
    override fun reportCannotAdjust(project: Project?, problemFiles: Collection<DocumentReference>, isUndo: Boolean) = report("cannot adjust $problemFiles")
    override fun reportException(project: Project?, exception: UnexpectedUndoException, isUndo: Boolean) = report("exception ${exception.message}")
    override fun reportGeneric(project: Project?, message: String?, problemFiles: Collection<DocumentReference>) = report("generic $message $problemFiles")
  }

  class Accepting : Rejecting(true)
  /**
   * Unreached logs the same way Rejecting does, so its absence from the log proves that no report
   * got past Accepting.
   */
  class Unreached : Rejecting()
}
