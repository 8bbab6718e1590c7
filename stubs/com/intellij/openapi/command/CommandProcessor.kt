// Stand-in for the host platform, not the real one.
package com.intellij.openapi.command

import com.intellij.openapi.command.impl.UndoSpy
import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.impl.cmd.CmdIdService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.util.application

@Service
class CommandProcessor {
  @Volatile
  var currentCommandName: String? = null
    private set

  @Volatile
  var currentCommandGroupId: Any? = null
    private set

  /**
   * The project is ignored here; IntelliJ's CommandProcessor records the command in that project's
   * undo history.
   */
  @Suppress("UNUSED_PARAMETER")
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?, editor: FileEditor? = null) {
    val start = CmdEvent(CmdIdService.getInstance().nextCommandId(), name, groupId, editor, listOfNotNull(editor?.file))
    UndoSpy.getInstance()?.commandStarted(start)
    currentCommandName = name
    currentCommandGroupId = groupId
    try {
      command.run()
    }
    finally {
      UndoSpy.getInstance()?.commandFinished(start.withNameAndGroupId(currentCommandName, currentCommandGroupId))
      currentCommandName = null
      currentCommandGroupId = null
    }
  }

  companion object {
    fun getInstance(): CommandProcessor = application.service()
  }
}
