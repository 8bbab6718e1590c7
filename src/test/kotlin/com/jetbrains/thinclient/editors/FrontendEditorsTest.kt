/*
 * Tests the frontend's editor plumbing against the backend that standIn starts. Navigation and
 * protocol-URL commands are checked by what the backend recorded. Backend open requests are
 * checked through the composites FileEditorManagerImpl holds and through FrontendFileEditorHost's
 * id lookup. Editor extensions are checked through the provider's output. Open requests are
 * handled asynchronously, so the opening tests poll with waitFor.
 */
package com.jetbrains.thinclient.editors

import com.intellij.ide.protocolHandler.ProtocolNavigationCommandProcessor
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.jetbrains.rd.ide.model.MapEntry
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.ParsedCommand
import com.jetbrains.rd.ide.model.PermanentHeaderComponentTextControlExtension
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdOpenMode
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rdclient.editors.FrontendEditorExtensionsProvider
import com.jetbrains.thinclient.StandInTest
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class FrontendEditorsTest : StandInTest() {
  private val editors get() = project.service<FileEditorManagerImpl>()
  /**
   * The test expects these six values in this order in the resulting FileEditorOpenOptions: focus
   * requested, not selected as current, right split, not singleton, pinned, no forced focus.
   */
  private val request = OpenWithFocusRequest(true, false, RdOpenMode.RIGHT_SPLIT, false, true, false)

  @Test
  @Suppress("DEPRECATION")
  fun `navigation reaches the backend by path and by id, with offset and project id`() = runBlocking {
    val service = project.service<FrontendGuestNavigationService>()
    service.navigateViaBackend("a.txt", 3)
    service.navigateViaBackend(backend.fileId("a.txt"), 4)
    service.navigateViaBackendAsync("b.txt", 5)
    // The destructuring relies on the backend recording the three navigations in call order: by
    // path, by id, then async.
    val (byPath, byId, async) = backend.navigations
    assertEquals(listOf("a.txt", 3, backend.fileId("a.txt"), 4, "b.txt", 5),
                 listOf((byPath as NavigationByPath).path, byPath.offset, (byId as NavigationByFileId).fileId, byId.offset, (async as NavigationByPath).path, async.offset))
    // Every navigation carries the project id built from the project's name.
    assertEquals(setOf(RdProjectId(project.name)), backend.navigations.map { it.projectId }.toSet())
  }

  @Test
  fun `protocol URL command reaches the backend`() = runBlocking {
    val processor = ProtocolNavigationCommandProcessor.EP_NAME.extensionList.single()
    // Execute is expected to return null, and the backend must record the name, the parameters as
    // MapEntry pairs and the last argument unchanged.
    assertNull(processor.execute("open", mapOf("file" to "a.txt"), "line"))
    assertEquals(listOf(ParsedCommand("open", listOf(MapEntry("file", "a.txt")), "line")), backend.commands)
  }

  @Test
  fun `the backend's open request opens the file with its options, and its editors get ids`() {
    val compositeId = backend.openComposite("a.txt", request)
    // The host assigns ids in the hint's callback once the open has run, so polling for an id
    // waits for the whole open.
    waitFor { editors.allEditors.any { FrontendFileEditorHost.getFileEditorId(it) != null } }
    val composite = editors.composites.single()
    assertEquals("a.txt", composite.file.path)
    // The host passes exactly one hint, so the options equal those built from the request plus
    // that hint.
    assertIs<FrontendPreloadedEditorCompositeHint>(composite.options.hints.single())
    assertEquals(FileEditorOpenOptions(true, false, FileEditorManagerImpl.OpenMode.RIGHT_SPLIT, false, true, false, composite.options.hints),
                 composite.options)
    val editor = composite.allEditors.single()
    // A composite with a single editor gives that editor index 0.
    assertEquals(RdFileEditorId(compositeId, 0), FrontendFileEditorHost.getFileEditorId(editor))
    backend.closeComposite(compositeId)
    // Closing ends the composite's lifetime, whose termination handler removes the editor ids; the
    // assertion runs without waiting.
    assertNull(FrontendFileEditorHost.getFileEditorId(editor))
  }

  @Test
  fun `an unknown file or a composite closed before the editor thread runs opens nothing`() {
    backend.openComposite("missing.txt", request)
    val editorThread = CountDownLatch(1)
    // The latch blocks the Swing event thread, so the a.txt open queued behind it cannot run until
    // its composite has already been closed.
    SwingUtilities.invokeLater { editorThread.await() }
    backend.closeComposite(backend.openComposite("a.txt", request))
    editorThread.countDown()
    // b.txt is opened last, so once its composite appears, the assertion requires that neither
    // missing.txt nor the closed a.txt produced one.
    Files.writeString(folder.resolve("b.txt"), "beta")
    backend.openComposite("b.txt", request)
    waitFor { editors.composites.isNotEmpty() }
    assertEquals(listOf("b.txt"), editors.composites.map { it.file.path })
  }

  @Test
  fun `every editor gets one new header extension`() {
    val provider = FrontendEditorExtensionsProvider.EP_NAME.extensionList.single()
    // An Editor with no overrides suffices, because only the kind and identity of the returned
    // extension are checked.
    val editor = object : Editor {}
    val header = assertIs<PermanentHeaderComponentTextControlExtension>(provider.getExtensions(standIn.session, editor).single())
    // A second call on the same editor must give a different instance, so the extension is not
    // cached per editor.
    assertNotSame(header, provider.getExtensions(standIn.session, editor).single())
  }
}
