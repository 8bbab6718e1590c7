// Stand-in for the protocol library and its models, not the real ones.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdCall
import com.jetbrains.rd.framework.RdExtBase
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.Signal

class RdFileProperties(val name: String, val path: String, val isDirectory: Boolean, val content: ByteArray?)

class RdFileSnapshot(val id: RdFileId, val properties: RdFileProperties)

data class RdFindFileParams(val fileId: RdFileId?, val path: String?, val requestContent: Boolean, val forceVfsRefresh: Boolean = false)

class VfsModel : RdExtBase() {
  val findFile = RdCall<RdFindFileParams, RdFileSnapshot?>(this)
  val getContent = RdCall<RdFileId, ByteArray>(this)
  val updates = Signal<RdFileSnapshot>()
  val startSyncing = Signal<RdFileId>()
  val stopSyncing = Signal<List<RdFileId>>()
}

val IProtocol.vfsModel: VfsModel get() = model(VfsModel::class.java)
