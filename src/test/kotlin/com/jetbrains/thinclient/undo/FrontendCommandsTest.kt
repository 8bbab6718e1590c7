/*
 * Tests how commands cross between frontend and backend through patches. Frontend commands are
 * checked through the RdCmdItem descriptors the backend received, and backend command items
 * through ForeignCommandProcessor's current command. The undo handler and the command token are
 * checked through their flags and exceptions. Commands run through the platform CommandProcessor
 * in the project started by standIn.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.SeparatedCommandListener
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.ide.requests.ChangeAccSessionListener
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.patches.getEngine
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.PatchItemOperationType
import com.jetbrains.thinclient.StandInTest
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class FrontendCommandsTest : StandInTest() {
  /**
   * Runs body as a named command in the project, with no group id.
   */
  private fun command(name: String, body: () -> Unit = {}) = CommandProcessor.getInstance().executeCommand(project, body, name, null)

  /**
   * Flattens each sent patch into descriptor class name plus command name, e.g. ["RdPatchCmdStart
   * Type", "RdPatchCmdFinish Type"] for one command.
   */
  private fun sent() = backend.patches.map { patch -> patch.changes.map { (it as RdCmdItem).descriptor.let { d -> d.javaClass.simpleName + " " + d.name } } }

  @Test
  fun `a command outside a patch is sent in a patch of its own, expecting the previous command`() {
    command("Type")
    command("Paste")
    // Each command outside a patch gives a patch of its own, holding a start and a finish.
    assertEquals(listOf(listOf("RdPatchCmdStart Type", "RdPatchCmdFinish Type"), listOf("RdPatchCmdStart Paste", "RdPatchCmdFinish Paste")), sent())
    // The second patch lists, as expected, the version left by the first command.
    assertEquals(listOf(RdCmdItemVersion("#1")), backend.patches[1].expected)
  }

  @Test
  fun `a patch inside a command carries the start marker and a fake finish`() {
    val fakeFinished = ArrayList<CmdEvent>()
    // Collects the fake-finish events published on the application message bus.
    application.messageBus.subscribe(SeparatedCommandListener.TOPIC, object : SeparatedCommandListener {
      override fun onCommandFakeFinished(cmdFakeFinishEvent: CmdEvent) { fakeFinished.add(cmdFakeFinishEvent) }
    })
    // Closing an accumulating session inside the command sends a patch with the start and a finish
    // while the command is still running; that finish is announced as a fake finish.
    command("Rename") { standIn.session.getEngine().openAccumulatingSession(true, "edit", ChangeReason.UNKNOWN, null).close() }
    assertEquals(listOf(listOf("RdPatchCmdStart Rename", "RdPatchCmdFinish Rename")), sent())
    assertEquals(listOf("Rename"), fakeFinished.map { it.name })
  }

  @Test
  fun `backend-only commands and commands inside a foreign command are not sent`() {
    // Marking the current command backend-only keeps it out of the sent patches.
    command("Backend") { (UndoSpy.getInstance() as FrontendUndoSpy).markCurrentCommandAsBackendOnly() }
    val foreign = CmdEvent(com.intellij.openapi.command.impl.cmd.CommandId("B1"), "Foreign", null, null, emptyList())
    // While a foreign command runs, a local command inside it gets no current cmd event and is not
    // sent.
    ForeignCommandProcessor.getInstance().startCommand(foreign)
    command("Local")
    assertNull((UndoSpy.getInstance() as FrontendUndoSpy).currentCmdEvent())
    ForeignCommandProcessor.getInstance().finishCommand(foreign)
    // Neither case sends a patch.
    assertEquals(emptyList(), sent())
  }

  @Test
  fun `change scopes out of order throw with the history`() {
    val listener = ChangeAccSessionListener.EP_NAME.extensionList.single()
    // A prologue without an epilogue leaves PATCH_START in the state history, so a second prologue
    // is out of order.
    listener.changeScopePrologue(standIn.session, ChangeScope())
    val error = assertFailsWith<IllegalStateException> { listener.changeScopePrologue(standIn.session, ChangeScope()) }
    // The message lists the state history, here two PATCH_START entries in a row.
    assertEquals("Unexpected state: [PATCH_START, PATCH_START]", error.message)
  }

  @Test
  fun `backend command items run as a foreign command`() {
    val id = backend.fileId("a.txt")
    // A start item from the backend opens a foreign command named after it, with its file ids
    // resolved to ThinClientVirtualFile objects.
    backend.sendPatch(RdPatch(listOf(RdCmdItem(RdPatchCmdStart("B7", "Reformat", null, RdFileEditorIdStrict(null), listOf(id))))))
    val running = ForeignCommandProcessor.getInstance().currentCommand()!!
    assertEquals(listOf("Reformat", id), listOf(running.name, (running.files.single() as com.jetbrains.thinclient.fs.ThinClientVirtualFile).fileId))
    // The finish with the same id, B7, ends that command.
    backend.sendPatch(RdPatch(listOf(RdCmdItem(RdPatchCmdFinish("B7", "Reformat", null, RdFileEditorIdStrict(null), listOf(id))))))
    assertNull(ForeignCommandProcessor.getInstance().currentCommand())
  }

  @Test
  fun `undo rebase toggles undo-disabled on perform and rollback`() {
    // The single FrontendCmdHandler registered among the patch item handlers.
    val handler = FrontendRdPatchItemHandler.EP_NAME.extensionList.filterIsInstance<FrontendCmdHandler>().single()
    // An undo request with an empty patch, no editor and no files.
    val request = FrontendUndoRequest(standIn.session, FrontendAsyncRequest.emptyPatch, null, project, RdFileEditorIdStrict(null), true, null,
                                      UndoRequestInfo(emptyList(), emptyList(), emptyList(), FrontendAsyncRequest.emptyPatch))
    val start = RdCmdItem(RdPatchCmdStart("B1", "Undo", null, RdFileEditorIdStrict(null), emptyList()))
    val finish = RdCmdItem(RdPatchCmdFinish("B1", "Undo", null, RdFileEditorIdStrict(null), emptyList()))
    // Perform start, perform finish, then roll back in reverse order, recording the undo-disabled
    // flag after each step.
    val flags = listOf(PatchItemOperationType.Perform to start, PatchItemOperationType.Perform to finish,
                       PatchItemOperationType.Rollback to finish, PatchItemOperationType.Rollback to start).map { (operation, item) ->
      handler.apply(item, FrontendRdPatchHandlerContext(operation, FrontendAsyncRequest.emptyPatch, request))
      ForeignCommandProcessor.getInstance().isUndoDisabled
    }
    // The start disables undo and the finish enables it again; in rollback, undoing the finish
    // disables it and undoing the start enables it.
    assertEquals(listOf(true, false, true, false), flags)
    // No foreign command is left running afterwards.
    assertNull(ForeignCommandProcessor.getInstance().currentCommand())
  }

  @Test
  fun `the command token allows one command at a time and clears when close throws`() {
    val tokens = FrontendCommandTokenService.instance!!
    // The close callback throws when the command is finished.
    tokens.startCommand { error("close failed") }
    assertTrue(tokens.isInsideCommand())
    // Inside a command, assertNoCommand fails with IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { tokens.assertNoCommand() }
    // A second start is refused while one command is open.
    assertFailsWith<IllegalStateException> { tokens.startCommand {} }
    // finishCommand passes on the callback's error, yet the token is cleared afterwards.
    assertFailsWith<IllegalStateException> { tokens.finishCommand() }
    assertFalse(tokens.isInsideCommand())
    tokens.assertNoCommand()
  }
}
