// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rd.ide.requests

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDocumentChangeItem
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion

class ChangeScope {
  private val changes = ArrayList<RdPatchItem>()
  private val expected = ArrayList<RdPatchItemVersion>()

  @Synchronized
  fun pushChange(item: RdPatchItem) { changes.add(item) }

  @Synchronized
  fun pushExpected(version: RdPatchItemVersion) { expected.add(version) }

  @Synchronized
  fun toPatch(): RdPatch = RdPatch(changes.toList(), expected.toList(), changes.filterIsInstance<RdDocumentChangeItem>().map { it.version })

  companion object {
    private val open = ThreadLocal<ChangeScope?>()

    var current: ChangeScope?
      get() = open.get()
      set(value) = open.set(value)
  }
}

interface ChangeAccSessionListener {
  fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope)
  fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope)

  companion object {
    val EP_NAME = ExtensionPointName<ChangeAccSessionListener>("com.jetbrains.rdclient.changeAccSessionListener")
  }
}
