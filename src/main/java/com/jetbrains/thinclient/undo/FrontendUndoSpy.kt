/*
 * Attaches command start and finish markers from frontend commands to the change scopes of
 * outgoing patches, so that each command travels with the patch it overlaps. Two hook pairs drive
 * one shared state machine: patchPrologue/patchEpilogue for patches and
 * commandStarted0/commandFinished0 for commands, in whichever order they arrive. The four
 * references record which of the two has started and ended, and clearRefs resets them once the
 * round trip is complete. A command that overlaps no patch is sent in an accumulating session of
 * its own.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.SeparatedCommandListener
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.impl.cmd.CmdIdService
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rd.platform.codeWithMe.undo.AbstractUndoSpy
import com.jetbrains.rdclient.client.getFrontendSessionOrNull
import com.jetbrains.rdclient.patches.getEngine

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class FrontendUndoSpy : AbstractUndoSpy() {

  private val modelSupport = FrontendCmdModelSupport()

  /**
   * Set by commandStarted0 and cleared by clearRefs, so non-null means a command is running or its
   * round trip with a patch is not yet complete.
   */
  private val commandStart: AtomicReference<CmdEvent?> = AtomicReference(null)
  private val commandEnd: AtomicReference<CmdEvent?> = AtomicReference(null)
  /**
   * Scope of the current patch; it survives patchEpilogue only while the command it carried is
   * still running, so that a later patch in the same command can be recognised.
   */
  private val patchStart: AtomicReference<ChangeScope?> = AtomicReference(null)
  private val patchEnd: AtomicReference<ChangeScope?> = AtomicReference(null)
  /**
   * True while commandFinished0 runs its own accumulating session; patchPrologue and patchEpilogue
   * return early meanwhile, so that session leaves the shared state untouched.
   */
  private val selfPatch: AtomicBoolean = AtomicBoolean(false)
  /**
   * Set by markCurrentCommandAsBackendOnly and reset by clearRefs; its only effect is to stop
   * commandFinished0 from sending a patch of its own.
   */
  private val backendOnlyAction: AtomicBoolean = AtomicBoolean(false)
  
  // It's only for debug purposes
  private class DebugHistory {
    private enum class Op {
      PATCH_START, PATCH_FINISH, COMMAND_START, COMMAND_FINISH
    }

    // Grows with every hook call and is emptied only by clearRefs, so a dump shows the events
    // since the last completed round trip.
    private val history = ArrayList<Op>()

    fun patchStarted() {
      history.add(Op.PATCH_START)
    }

    fun patchFinished() {
      history.add(Op.PATCH_FINISH)
    }

    fun commandStarted() {
      history.add(Op.COMMAND_START)
    }

    fun commandFinished() {
      history.add(Op.COMMAND_FINISH)
    }

    fun clear() {
      history.clear()
    }

    fun dump(): String {
      return history.joinToString(", ", "[", "]")
    }
  }

  
  private val debugHistory: DebugHistory = DebugHistory()

  fun patchPrologue(changeScope: ChangeScope) {
    if (selfPatch.get()) {
      return
    }

    debugHistory.patchStarted()

    // The else branch is a second patch inside a still running command whose earlier patch has
    // already ended. For example, after commandStarted0(C), patchPrologue(S1) and
    // patchEpilogue(S1), the call patchPrologue(S2) drops S1's end and pushes C's start into S2 as
    // well. In every other state, no patch may be recorded.
    if (commandStart.get() == null || commandEnd.get() != null || patchStart.get() == null || patchEnd.get() == null) {
      assertRefNull(patchStart)
      assertRefNull(patchEnd)
    }
    else {
      patchEnd.set(null)
    }

    patchStart.set(changeScope)

    // If no command is running yet, commandStarted0 pushes the start later, when it finds
    // patchStart set.
    commandStart.get()?.let {
      pushStart(changeScope, it)
    }
  }

  fun patchEpilogue(changeScope: ChangeScope) {
    if (selfPatch.get()) {
      return
    }

    debugHistory.patchFinished()

    assertRefNotNull(patchStart)
    assertRefNull(patchEnd)
    patchEnd.set(changeScope)

    // With no command, or with one already finished (whose finish went into this scope from
    // commandFinished0), the round trip is over. A command that is still running gets a
    // provisional finish that closes the patch, and the references stay set for commandFinished0
    // to clear.
    when {
      commandStart.get() == null -> {
        clearRefs()
      }
      commandEnd.get() != null -> {
        clearRefs()
      }
      else -> {
        pushFakeFinish(changeScope, commandStart.get()!!)
      }
    }
  }

  protected override fun commandStarted0(cmdStartEvent: CmdEvent) {
    // Foreign commands, and applications without a frontend session, leave the state untouched.
    if (clientSession() == null) {
      return
    }

    debugHistory.commandStarted()

    assertRefNull(commandStart)
    assertRefNull(commandEnd)
    commandStart.set(cmdStartEvent)

    patchStart.get()?.let {
      pushStart(it, cmdStartEvent)
    }
  }

  protected override fun commandFinished0(cmdFinishEvent: CmdEvent) {
    val clientSession = clientSession() ?: return

    debugHistory.commandFinished()

    assertRefNotNull(commandStart)
    assertRefNull(commandEnd)

    commandEnd.set(cmdFinishEvent)

    if (patchStart.get() == null) {
      // No patch is in progress, so the command is sent in a patch of its own
      if (!backendOnlyAction.get()) {
        // Makes the hooks ignore the session opened below; the finally block resets the flag even
        // if sending throws.
        selfPatch.set(true)
        try {
          val engine = clientSession.getEngine()

          // Start and finish both go into this single scope, so a command run while no patch is
          // open becomes a patch holding just its two markers.
          engine.openAccumulatingSession(true, "send FE command", ChangeReason.UNKNOWN, null).use {
            val scope = it.session.changeScope

            pushStart(scope, commandStart.get()!!)
            pushFinish(scope, commandEnd.get()!!)

          }
        }
        finally {
          selfPatch.set(false)
        }
      }

      // Also reached for backend-only commands, which send nothing.
      clearRefs()
    }
    else if (patchEnd.get() != null) {
      // Simple patch round trip
      clearRefs()
    }
    else {
      // Waiting to complete the round trip
      pushFinish(patchStart.get()!!, commandEnd.get()!!)
    }
  }

  override fun currentCmdEvent(): CmdEvent? {
    return commandStart.get()
  }

  override fun markCurrentCommandAsBackendOnly() {
    backendOnlyAction.set(true)
  }

  private fun clearRefs() {
    commandStart.set(null)
    commandEnd.set(null)
    patchStart.set(null)
    patchEnd.set(null)

    backendOnlyAction.set(false)

    debugHistory.clear()
  }

  private fun pushStart(changeScope: ChangeScope, cmdStartEvent: CmdEvent) {
    changeScope.pushChange(RdCmdItem(modelSupport.getPatchCmdStart(cmdStartEvent)))

    // When a previous command id exists, the patch also carries an expectation of that command's
    // version alongside the start marker.
    val prevCommand = CmdIdService.getInstance().previousCommandId()
    if (prevCommand != null) {
      changeScope.pushExpected(modelSupport.getPatchCmdVersion(prevCommand))
    }
  }

  private fun pushFakeFinish(changeScope: ChangeScope, cmdStartEvent: CmdEvent) {
    // Transparent commands keep the start event unchanged; other commands take the name and group
    // id of the command currently running in CommandProcessor, because no real finish event exists
    // yet.
    val cmdFakeFinishEvent = if (cmdStartEvent.isTransparent) cmdStartEvent else cmdStartEvent.withNameAndGroupId(
      CommandProcessor.getInstance().currentCommandName,
      CommandProcessor.getInstance().currentCommandGroupId)

    collectUndoMeta(cmdFakeFinishEvent)

    changeScope.pushChange(RdCmdItem(createPatchCmdFinish(cmdFakeFinishEvent)))
  }

  private fun pushFinish(changeScope: ChangeScope, cmdFinishEvent: CmdEvent) {
    changeScope.pushChange(RdCmdItem(createPatchCmdFinish(cmdFinishEvent)))
  }

  private fun createPatchCmdFinish(cmdFinishEvent: CmdEvent): RdPatchCmdFinish {
    return modelSupport.getPatchCmdFinish(cmdFinishEvent)
  }

  private fun collectUndoMeta(cmdFakeFinishEvent: CmdEvent) {
    // Subscribers to SeparatedCommandListener.TOPIC are called synchronously, before the finish
    // item is pushed.
    getApplication().messageBus.syncPublisher(SeparatedCommandListener.TOPIC)
      .onCommandFakeFinished(cmdFakeFinishEvent)
  }

  private fun clientSession(): ClientAppSession? {
    if (isInsideForeignCommand()) {
      // It's a local only command
      return null
    }

    return getApplication().getFrontendSessionOrNull()
  }

  /**
   * Both checks throw IllegalStateException with the debug history attached, so an unexpected
   * event order fails at the first hook that detects it.
   */
  private fun assertRefNull(ref: AtomicReference<*>) {
    if (ref.get() != null) {
      throw IllegalStateException("Unexpected state: ${debugHistory.dump()}")
    }
  }

  private fun assertRefNotNull(ref: AtomicReference<*>) {
    if (ref.get() == null) {
      throw IllegalStateException("Unexpected state: ${debugHistory.dump()}")
    }
  }

  /**
   * Whether a foreign command is currently being executed.
   */
  private fun isInsideForeignCommand(): Boolean {
    return ForeignCommandProcessor.getInstance().currentCommand() != null
  }
}
