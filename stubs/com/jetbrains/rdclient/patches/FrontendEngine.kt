// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.patches

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.typeArgumentOf
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.ChangeReason
import com.jetbrains.rd.ide.model.PatchEngineModel
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequestPatch
import com.jetbrains.rd.ide.requests.ChangeAccSessionListener
import com.jetbrains.rd.ide.requests.ChangeScope
import com.jetbrains.rdclient.client.FrontendAppSession
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendRebaseSession
import com.jetbrains.rdclient.requests.PatchItemOperationType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class AccumulatingSession(val changeScope: ChangeScope)

class AccumulatingSessionCookie(val session: AccumulatingSession, private val onClose: () -> Unit) : AutoCloseable {
  override fun close() = onClose()
}

/**
 * Sends what the frontend changes to the backend and applies the backend's patches through the registered
 * patch item handlers. Requests wait for the backend's answer; a backend patch that arrives first rebases them.
 */
class FrontendEngine(private val session: FrontendAppSession) {
  private val model = session.protocol.model(PatchEngineModel::class.java)
  private val requestIds = AtomicInteger()
  private val pending = ConcurrentHashMap<Int, FrontendAsyncRequest>()

  init {
    model.backendPatches.advise(session.lifetime) { patch ->
      pending.values.forEach { apply(it.patch, PatchItemOperationType.Rollback, it, reversed = true) }
      apply(patch, PatchItemOperationType.Perform, null)
      pending.values.forEach { rebase(it) }
    }
    model.answers.advise(session.lifetime) { answer -> apply(answer.patch, PatchItemOperationType.Perform, pending.remove(answer.requestId)) }
  }

  /** On close the listeners see the scope end; with [sendOnClose] a non-empty patch then goes to the backend. */
  @Suppress("UNUSED_PARAMETER")
  fun openAccumulatingSession(sendOnClose: Boolean, name: String, reason: ChangeReason, project: Project?): AccumulatingSessionCookie {
    val scope = ChangeScope()
    val outer = ChangeScope.current.also { ChangeScope.current = scope }
    val listeners = ChangeAccSessionListener.EP_NAME.extensionList
    listeners.forEach { it.changeScopePrologue(session, scope) }
    return AccumulatingSessionCookie(AccumulatingSession(scope)) {
      ChangeScope.current = outer
      listeners.forEach { it.changeScopeEpilogue(session, scope) }
      val patch = scope.toPatch()
      if (sendOnClose && patch.changes.isNotEmpty()) model.frontendPatches.fire(patch)
    }
  }

  fun sendRequest(request: FrontendAsyncRequest) {
    val id = requestIds.incrementAndGet()
    pending[id] = request
    model.requests.fire(RdRequestPatch(id, request.createModel(), request.patch))
  }

  private fun rebase(request: FrontendAsyncRequest) {
    request.patch = request.doRedo(FrontendRebaseSession())
    apply(request.patch, PatchItemOperationType.Perform, request)
  }

  private fun apply(patch: RdPatch, operation: PatchItemOperationType, request: FrontendAsyncRequest?, reversed: Boolean = false) {
    val handlers = FrontendRdPatchItemHandler.EP_NAME.extensionList
    val context = FrontendRdPatchHandlerContext(operation, patch, request)
    for (item in if (reversed) patch.changes.asReversed() else patch.changes) {
      handlers.filter { it.typeArgumentOf(FrontendRdPatchItemHandler::class.java, 1).isInstance(item) }.forEach { it.apply(item, context) }
    }
  }
}

fun ClientAppSession.getEngine(): FrontendEngine = (this as FrontendAppSession).engine
