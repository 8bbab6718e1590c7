package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorHostModel
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.RdOpenMode
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * Opens the editor composites that the backend asks for and knows the ids of their editors.
 */
@Service(Service.Level.PROJECT)
class FrontendFileEditorHost(private val project: Project) {
  /**
   * Keyed by editor instance. Open callbacks write it while getFileEditorId reads it from any
   * thread, hence the concurrent map. Entries leave when their composite's lifetime ends.
   */
  private val fileEditorIds = ConcurrentHashMap<FileEditor, RdFileEditorId>()

  /**
   * Composites opened without being selected; their selection is not pumped back to the backend.
   */
  private val selectionPumpingDisallowed = ConcurrentHashMap.newKeySet<RdFileEditorCompositeId>()

  /**
   * A composite is in the set only while its latest request did not select it as current.
   */
  fun disallowSelectionPumping(compositeId: RdFileEditorCompositeId, selectAsCurrent: Boolean) {
    if (selectAsCurrent) selectionPumpingDisallowed.remove(compositeId) else selectionPumpingDisallowed.add(compositeId)
  }

  /**
   * Opens the file with the request's options; the composite's editors get ids for as long as the
   * composite id lives. The host builds the editors itself, so the hint carries no models.
   */
  fun openCompositeDeferred(
    lifetime: Lifetime,
    compositeId: RdFileEditorCompositeId,
    @Suppress("UNUSED_PARAMETER") deferredModel: DeferredCompositeModel,
    file: VirtualFile,
    requestFocus: Boolean,
    selectAsCurrent: Boolean,
    openMode: FileEditorManagerImpl.OpenMode?,
    isSingletonEditorInWindow: Boolean,
    isPinned: Boolean,
    forceFocus: Boolean,
  ) {
    // The callback numbers the opened composite's editors by position: the second editor of
    // composite c gets RdFileEditorId(c, 1).
    val hint = FrontendPreloadedEditorCompositeHint(compositeId, emptyFlow()) { composite ->
      composite.allEditors.forEachIndexed { index, editor -> fileEditorIds[editor] = RdFileEditorId(compositeId, index) }
      // Registered inside the callback, so cleanup covers only a composite that actually opened.
      // Termination also drops the composite's selection entry.
      lifetime.onTermination {
        composite.allEditors.forEach { fileEditorIds.remove(it) }
        selectionPumpingDisallowed.remove(compositeId)
      }
    }
    // This hint is the only one passed; the test checks it as the composite's single hint.
    val options = FileEditorOpenOptions(requestFocus, selectAsCurrent, openMode, isSingletonEditorInWindow, isPinned, forceFocus, listOf(hint))
    hint.init((FileEditorManager.getInstance(project) as FileEditorManagerImpl).openFile(file, options))
  }

  /**
   * Receives the backend's requests to open editor composites.
   */
  class MyProtocolListener : SolutionExtListener<FileEditorHostModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FileEditorHostModel) {
      val host = getInstance(session.project)
      // SupervisorJob keeps one failed open from cancelling the others. The scope dies with the
      // extension's lifetime, which stops opens still pending.
      val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
      lifetime.onTermination { scope.cancel() }
      // Each composite entry gets its own lifetime, which ends when the backend removes the entry.
      // The open runs off the protocol thread, on the default dispatcher.
      model.composites.view(lifetime) { compositeLifetime, compositeId, request ->
        scope.launch {
          openCompositeFile(ThinClientVirtualFileManager.getInstance(), compositeId, compositeLifetime, host,
                            request.openRequest, request.model, this@MyProtocolListener)
        }
      }
    }

    /**
     * Exhaustive when: a new RdOpenMode value will not compile until it is mapped here.
     */
    fun fromModel(openMode: RdOpenMode): FileEditorManagerImpl.OpenMode = when (openMode) {
      RdOpenMode.NEW_WINDOW -> FileEditorManagerImpl.OpenMode.NEW_WINDOW
      RdOpenMode.RIGHT_SPLIT -> FileEditorManagerImpl.OpenMode.RIGHT_SPLIT
      RdOpenMode.DEFAULT -> FileEditorManagerImpl.OpenMode.DEFAULT
    }
  }

  companion object {
    fun getInstance(project: Project): FrontendFileEditorHost = project.service()

    /**
     * The id of an editor of a composite that a host opened, or null.
     */
    fun getFileEditorId(fileEditor: FileEditor): RdFileEditorId? =
      ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { getInstance(it).fileEditorIds[fileEditor] }
  }
}
