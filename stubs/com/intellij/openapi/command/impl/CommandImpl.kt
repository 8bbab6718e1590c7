// Stand-in for the host platform, not the real one.
package com.intellij.openapi.command.impl

import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UnexpectedUndoException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.messages.Topic

interface UndoSpy {
  fun commandStarted(cmdStartEvent: CmdEvent)
  fun commandFinished(cmdFinishEvent: CmdEvent)

  companion object {
    private val EP_NAME = ExtensionPointName<UndoSpy>("com.intellij.undoSpy")

    fun getInstance(): UndoSpy? = EP_NAME.extensionList.firstOrNull()
  }
}

interface SeparatedCommandListener {
  fun onCommandFakeFinished(cmdFakeFinishEvent: CmdEvent)

  companion object {
    val TOPIC = Topic(SeparatedCommandListener::class.java)
  }
}

@Service
class ForeignCommandProcessor {
  @Volatile
  private var current: CmdEvent? = null

  @Volatile
  var isUndoDisabled: Boolean = false

  fun currentCommand(): CmdEvent? = current

  fun startCommand(cmdStartEvent: CmdEvent) {
    check(current == null) { "foreign command ${current?.id} is running" }
    current = cmdStartEvent
  }

  fun finishCommand(cmdFinishEvent: CmdEvent) {
    check(current?.id == cmdFinishEvent.id) { "foreign command ${cmdFinishEvent.id} is not running" }
    current = null
  }

  companion object {
    fun getInstance(): ForeignCommandProcessor = application.service()
  }
}

class ResetUndoHistoryToken

interface UndoReportHandler {
  fun reportNonUndoable(project: Project?, operationName: String, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean
  fun reportClashingDocuments(project: Project?, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean
  fun reportCannotAdjust(project: Project?, problemFiles: Collection<DocumentReference>, isUndo: Boolean): Boolean
  fun reportException(project: Project?, exception: UnexpectedUndoException, isUndo: Boolean): Boolean
  fun reportGeneric(project: Project?, message: String?, problemFiles: Collection<DocumentReference>): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<UndoReportHandler>("com.intellij.undoReportHandler")
  }
}
