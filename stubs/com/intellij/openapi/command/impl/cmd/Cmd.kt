// Stand-in for the host platform, not the real one.
package com.intellij.openapi.command.impl.cmd

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

data class CommandId(val value: String)

data class CmdEvent(val id: CommandId, val name: String?, val groupId: Any?, val editor: FileEditor?,
                    val files: List<VirtualFile>, val isTransparent: Boolean = false) {
  fun withNameAndGroupId(name: String?, groupId: Any?): CmdEvent = copy(name = name, groupId = groupId)
}

@Service
class CmdIdService {
  private var counter = 0L
  private var last: CommandId? = null
  private var previous: CommandId? = null

  @Synchronized
  fun nextCommandId(): CommandId {
    previous = last
    return CommandId((++counter).toString()).also { last = it }
  }

  @Synchronized
  fun previousCommandId(): CommandId? = previous

  companion object {
    fun getInstance(): CmdIdService = application.service()
  }
}
