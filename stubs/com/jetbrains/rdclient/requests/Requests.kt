// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest

sealed class PatchItemOperationType {
  object Perform : PatchItemOperationType()
  object SoftPerform : PatchItemOperationType()
  object Rollback : PatchItemOperationType()
  object SoftRollback : PatchItemOperationType()
  object Redo : PatchItemOperationType()
  object SoftRedo : PatchItemOperationType()
  object Merge : PatchItemOperationType()
}

class FrontendRebaseSession

abstract class FrontendAsyncRequest(protected val session: ClientAppSession, initialPatch: RdPatch,
                                    val resetUndoHistoryToken: ResetUndoHistoryToken?) {
  @Volatile
  var patch: RdPatch = initialPatch

  abstract fun createModel(): RdRequest
  abstract fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch
  abstract fun debugDescription(): String

  companion object {
    val emptyPatch = RdPatch(emptyList())
  }
}

abstract class FrontendAsyncRequestWithImmediateResult(session: ClientAppSession, initialPatch: RdPatch, resetUndoHistoryToken: ResetUndoHistoryToken?)
  : FrontendAsyncRequest(session, initialPatch, resetUndoHistoryToken)
