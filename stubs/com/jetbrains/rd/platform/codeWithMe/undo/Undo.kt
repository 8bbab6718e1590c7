// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rd.platform.codeWithMe.undo

import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.platform.undo.RdCmdModelSupport

abstract class AbstractUndoSpy : UndoSpy {
  override fun commandStarted(cmdStartEvent: CmdEvent) = commandStarted0(cmdStartEvent)
  override fun commandFinished(cmdFinishEvent: CmdEvent) = commandFinished0(cmdFinishEvent)

  protected abstract fun commandStarted0(cmdStartEvent: CmdEvent)
  protected abstract fun commandFinished0(cmdFinishEvent: CmdEvent)
  abstract fun currentCmdEvent(): CmdEvent?
  abstract fun markCurrentCommandAsBackendOnly()
}

class RdCmdItemHandler(private val modelSupport: RdCmdModelSupport) {
  fun perform(item: RdCmdItem) {
    when (val descriptor = item.descriptor) {
      is RdPatchCmdStart -> ForeignCommandProcessor.getInstance().startCommand(modelSupport.toCmdEvent(descriptor))
      is RdPatchCmdFinish -> ForeignCommandProcessor.getInstance().finishCommand(modelSupport.toCmdEvent(descriptor))
    }
  }
}
