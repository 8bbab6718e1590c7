// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.engine.handlers

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.PatchItemOperationType

class FrontendRdPatchHandlerContext(val operation: PatchItemOperationType, val patch: RdPatch, val request: FrontendAsyncRequest?)

interface FrontendRdPatchItemHandler<V : RdPatchItemVersion, I : RdPatchItem> {
  fun apply(item: I, context: FrontendRdPatchHandlerContext)

  companion object {
    val EP_NAME = ExtensionPointName<FrontendRdPatchItemHandler<*, RdPatchItem>>("com.jetbrains.rdclient.patchItemHandler")
  }
}
