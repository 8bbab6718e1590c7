/*
 * Forwards the start and end of each change scope from a client session to the undo spy as patch
 * prologue and epilogue calls. Both hooks do nothing when no undo spy is registered.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.command.impl.UndoSpy
import com.jetbrains.rd.ide.requests.ChangeAccSessionListener
import com.jetbrains.rd.ide.requests.ChangeScope

internal class FrontendChangeAccSessionListener : ChangeAccSessionListener {
  override fun changeScopePrologue(originator: ClientSession, changeScope: ChangeScope) {
    undoSpy()?.patchPrologue(changeScope)
  }

  override fun changeScopeEpilogue(originator: ClientSession, changeScope: ChangeScope) {
    undoSpy()?.patchEpilogue(changeScope)
  }

  /**
   * A null UndoSpy instance makes both hooks no-ops. A non-null instance must be a FrontendUndoSpy
   * or the cast throws.
   */
  private fun undoSpy(): FrontendUndoSpy? = UndoSpy.getInstance() as FrontendUndoSpy?
}
