// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rd.platform.undo

import com.intellij.openapi.command.impl.cmd.CmdEvent
import com.intellij.openapi.command.impl.cmd.CommandId
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileEditorIdStrict
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdPatchCmdBase
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart

/** Turns command events into patch items and back; this side's command ids carry [idPrefix]. */
abstract class RdCmdModelSupport(private val idPrefix: String) {
  abstract fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId?
  abstract fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor?
  abstract fun RdFileId.fromModel(): VirtualFile?
  abstract fun VirtualFile.toModel(): RdFileId?

  fun toModel(editor: FileEditor?): RdFileEditorIdStrict = RdFileEditorIdStrict(editor?.let { fileEditorToId(it) })

  fun getPatchCmdStart(event: CmdEvent) =
    RdPatchCmdStart(idPrefix + event.id.value, event.name, event.groupId?.toString(), toModel(event.editor), event.files.mapNotNull { it.toModel() })

  fun getPatchCmdFinish(event: CmdEvent) =
    RdPatchCmdFinish(idPrefix + event.id.value, event.name, event.groupId?.toString(), toModel(event.editor), event.files.mapNotNull { it.toModel() })

  fun getPatchCmdVersion(commandId: CommandId) = RdCmdItemVersion(idPrefix + commandId.value)

  fun toCmdEvent(descriptor: RdPatchCmdBase) =
    CmdEvent(CommandId(descriptor.cmdId.removePrefix(idPrefix)), descriptor.name, descriptor.groupId,
             descriptor.editorId.id?.let { findFileEditorById(it) }, descriptor.fileIds.mapNotNull { it.fromModel() })
}
