// Stand-in for the protocol library and its models, not the real ones.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.framework.RdExtBase
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

open class RdFileId
data class RdFileIdOld(val protocol: String, val filePath: String) : RdFileId()

abstract class RdDocumentId
data class RdDocumentIdWithFileId(val fileId: RdFileId) : RdDocumentId()
data class RdFileDocumentId(val protocol: String, val filePath: String) : RdDocumentId()

data class RdProjectId(val value: String)

data class RdFileEditorCompositeId(val fileId: RdFileId, val id: Int)
data class RdFileEditorId(val compositeId: RdFileEditorCompositeId, val index: Int)
data class RdFileEditorIdStrict(val id: RdFileEditorId?) {
  fun isUnknown(): Boolean = id == null
}

enum class RdOpenMode { NEW_WINDOW, RIGHT_SPLIT, DEFAULT }

class OpenWithFocusRequest(val requestFocus: Boolean, val selectAsCurrent: Boolean, val openMode: RdOpenMode?,
                           val isSingletonEditorInWindow: Boolean, val isPinned: Boolean, val forceFocus: Boolean)

class DeferredCompositeModel

class RdEditorCompositeRequest(val openRequest: OpenWithFocusRequest, val model: DeferredCompositeModel)

/** The backend adds a composite to open it; removing it ends the composite id's lifetime. */
class FileEditorHostModel : RdExtBase() {
  val composites = ViewableMap<RdFileEditorCompositeId, RdEditorCompositeRequest>()
}

abstract class TextControlExtension
class PermanentHeaderComponentTextControlExtension : TextControlExtension()

abstract class RdNavigation(val offset: Int, val projectId: RdProjectId)
class NavigationByPath(val path: String, offset: Int, projectId: RdProjectId) : RdNavigation(offset, projectId)
class NavigationByFileId(val fileId: RdFileId, offset: Int, projectId: RdProjectId) : RdNavigation(offset, projectId)

class ProjectDocumentOperationModel : RdExtBase() {
  val navigate = Signal<RdNavigation>()
  val navigateAsync = RdCall<NavigationByPath, Unit>(this)
}

fun IProtocol.getProjectDocumentOperationModel(): ProjectDocumentOperationModel = model(ProjectDocumentOperationModel::class.java)

data class MapEntry(val key: String, val value: String)
data class ParsedCommand(val target: String?, val parameters: List<MapEntry>, val fragment: String?)

class JetBrainsProtocolCommandModel : RdExtBase() {
  val executeJetBrainsProtocolCommand = Signal<ParsedCommand>()
}

val IProtocol.jetBrainsProtocolCommandModel: JetBrainsProtocolCommandModel get() = model(JetBrainsProtocolCommandModel::class.java)

abstract class RdPatchItemVersion
data class RdCmdItemVersion(val cmdId: String) : RdPatchItemVersion()
data class RdDocumentVersion(val version: Int) : RdPatchItemVersion()

abstract class RdPatchItem
data class RdCmdItem(val descriptor: RdPatchCmdBase) : RdPatchItem()
/** Negative sizes tell that the backend's undo stack for the editor is corrupted. */
data class RdStackSizeItem(val fileEditorId: RdFileEditorIdStrict, val undoStackSize: Int, val redoStackSize: Int) : RdPatchItem()
data class RdDocumentChangeItem(val documentId: RdDocumentId, val version: RdDocumentVersion) : RdPatchItem()

abstract class RdPatchCmdBase(val cmdId: String, val name: String?, val groupId: String?, val editorId: RdFileEditorIdStrict, val fileIds: List<RdFileId>)
class RdPatchCmdStart(cmdId: String, name: String?, groupId: String?, editorId: RdFileEditorIdStrict, fileIds: List<RdFileId>)
  : RdPatchCmdBase(cmdId, name, groupId, editorId, fileIds)
class RdPatchCmdFinish(cmdId: String, name: String?, groupId: String?, editorId: RdFileEditorIdStrict, fileIds: List<RdFileId>)
  : RdPatchCmdBase(cmdId, name, groupId, editorId, fileIds)

class RdPatch(val changes: List<RdPatchItem>, val expected: List<RdPatchItemVersion> = emptyList(),
              val updatedItemVersions: List<RdPatchItemVersion> = emptyList())

enum class ChangeReason { UNKNOWN }

abstract class RdRequest
data class RdUndoRedoRequest(val fileEditorId: RdFileEditorIdStrict, val fileIds: List<RdFileId>, val undoStackSizes: List<Int>,
                             val redoStackSizes: List<Int>, val isUndo: Boolean, val projectId: RdProjectId?) : RdRequest()

class RdRequestPatch(val requestId: Int, val request: RdRequest?, val patch: RdPatch)

class PatchEngineModel : RdExtBase() {
  val frontendPatches = Signal<RdPatch>()
  val requests = Signal<RdRequestPatch>()
  val backendPatches = Signal<RdPatch>()
  val answers = Signal<RdRequestPatch>()
}

enum class ReportKind { NON_UNDOABLE, CLASHING_DOCUMENTS, CANNOT_ADJUST, EXCEPTION, GENERIC }

class UndoReport(val kind: ReportKind, val message: String?, val documents: List<RdDocumentId>, val isUndo: Boolean)

class UndoReportModel : RdExtBase() {
  val undoReport = Signal<UndoReport>()
}
