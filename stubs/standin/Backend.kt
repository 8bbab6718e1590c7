// Stand-in for the backend IDE, not the real one.
package standin

import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.codeWithMe.model.RdFileSnapshot
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.FileEditorHostModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.ParsedCommand
import com.jetbrains.rd.ide.model.PatchEngineModel
import com.jetbrains.rd.ide.model.RdEditorCompositeRequest
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.ide.model.RdNavigation
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequestPatch
import com.jetbrains.rd.ide.model.UndoReport
import com.jetbrains.rd.ide.model.UndoReportModel
import com.jetbrains.rd.ide.model.getProjectDocumentOperationModel
import com.jetbrains.rd.ide.model.jetBrainsProtocolCommandModel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Answers file look-ups by id (a path relative to [root]) or by path with the file's real properties and
 * sends real bytes; keeps what the frontend tells it, and sends what a backend sends.
 */
class Backend(private val root: Path, private val protocol: IProtocol) {
  val findFileCalls = AtomicInteger()
  val synced = CopyOnWriteArrayList<RdFileId>()
  val stoppedSyncing = CopyOnWriteArrayList<List<RdFileId>>()
  val navigations = CopyOnWriteArrayList<RdNavigation>()
  val commands = CopyOnWriteArrayList<ParsedCommand>()
  val patches = CopyOnWriteArrayList<RdPatch>()
  val requests = CopyOnWriteArrayList<RdRequestPatch>()
  private val compositeIds = AtomicInteger()

  init {
    val vfs = protocol.vfsModel
    vfs.findFile.set { params ->
      findFileCalls.incrementAndGet()
      (params.fileId ?: params.path?.let { fileId(it) })?.let { snapshot(it, params.requestContent) }
    }
    vfs.getContent.set { id -> Files.readAllBytes(pathOf(id)) }
    vfs.startSyncing.advise(Lifetime.Eternal) { synced.add(it) }
    vfs.stopSyncing.advise(Lifetime.Eternal) { stoppedSyncing.add(it) }
    val documents = protocol.getProjectDocumentOperationModel()
    documents.navigate.advise(Lifetime.Eternal) { navigations.add(it) }
    documents.navigateAsync.set { navigations.add(it) }
    protocol.jetBrainsProtocolCommandModel.executeJetBrainsProtocolCommand.advise(Lifetime.Eternal) { commands.add(it) }
    val engine = protocol.model(PatchEngineModel::class.java)
    engine.frontendPatches.advise(Lifetime.Eternal) { patches.add(it) }
    engine.requests.advise(Lifetime.Eternal) { requests.add(it) }
  }

  fun fileId(relativePath: String): RdFileId = RdFileIdOld("file", relativePath.replace('\\', '/').trimStart('/'))

  private fun pathOf(fileId: RdFileId): Path = root.resolve((fileId as RdFileIdOld).filePath)

  private fun snapshot(fileId: RdFileId, withContent: Boolean): RdFileSnapshot? {
    val path = (fileId as? RdFileIdOld)?.let { pathOf(it) }?.takeIf { Files.exists(it) } ?: return null
    val content = if (withContent && !Files.isDirectory(path)) Files.readAllBytes(path) else null
    return RdFileSnapshot(fileId, RdFileProperties(path.fileName.toString(), fileId.filePath, Files.isDirectory(path), content))
  }

  /** Tells the frontend that the file changed, with its new content. */
  fun sendUpdate(relativePath: String) {
    snapshot(fileId(relativePath), true)?.let { protocol.vfsModel.updates.fire(it) }
  }

  /** Asks the frontend to open an editor composite for the file; closing the composite ends its id. */
  fun openComposite(relativePath: String, request: OpenWithFocusRequest): RdFileEditorCompositeId {
    val compositeId = RdFileEditorCompositeId(fileId(relativePath), compositeIds.incrementAndGet())
    protocol.model(FileEditorHostModel::class.java).composites[compositeId] = RdEditorCompositeRequest(request, DeferredCompositeModel())
    return compositeId
  }

  fun closeComposite(compositeId: RdFileEditorCompositeId) = protocol.model(FileEditorHostModel::class.java).composites.remove(compositeId)

  fun sendPatch(patch: RdPatch) = protocol.model(PatchEngineModel::class.java).backendPatches.fire(patch)

  fun answer(request: RdRequestPatch, patch: RdPatch) =
    protocol.model(PatchEngineModel::class.java).answers.fire(RdRequestPatch(request.requestId, null, patch))

  fun sendUndoReport(report: UndoReport) = protocol.model(UndoReportModel::class.java).undoReport.fire(report)
}
