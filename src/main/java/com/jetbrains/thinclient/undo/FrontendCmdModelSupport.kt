/*
 * Maps frontend file editors and virtual files to and from their protocol ids so the shared
 * command item model can resolve them. Editor ids come from FrontendFileEditorHost. Looking up an
 * editor by id scans every editor of every open project and compares the computed ids. Files
 * resolve through ThinClientVirtualFileManager, and only protocol-backed virtual files have a
 * model id.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rd.platform.undo.RdCmdModelSupport
import com.jetbrains.thinclient.editors.FrontendFileEditorHost
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class FrontendCmdModelSupport : RdCmdModelSupport("#") {
  override fun fileEditorToId(fileEditor: FileEditor): RdFileEditorId? {
    return FrontendFileEditorHost.getFileEditorId(fileEditor)
  }

  override fun findFileEditorById(fileEditorId: RdFileEditorId): FileEditor? {
    val openProjects = ProjectManager.getInstance().openProjects
    // This is a linear search that returns the first matching editor across the open projects, or
    // null when no editor matches.
    return openProjects.firstNotNullOfOrNull {
      FileEditorManager.getInstance(it).allEditors.firstOrNull { fileEditorId == fileEditorToId(it) }
    }
  }

  override fun RdFileId.fromModel(): VirtualFile? {
    return ThinClientVirtualFileManager.getInstance().getVirtualFile(this)
  }

  override fun VirtualFile.toModel(): RdFileId? {
    return if (this is IProtocolVirtualFile) this.fileId else null
  }

}
