/*
 * Handles stack-size patch items. When an item reports corrupted undo and the patch belongs to a
 * speculative undo request, that request marks speculative undo as corrupted for its editor. Any
 * other item or request type is ignored.
 */
package com.jetbrains.thinclient.undo

import com.intellij.platform.undo.split.isUndoCorrupted
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.ide.model.RdStackSizeItem
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler

internal class FrontendStackSizeHandler : FrontendRdPatchItemHandler<RdPatchItemVersion, RdStackSizeItem> {
  override fun apply(item: RdStackSizeItem, context: FrontendRdPatchHandlerContext) {
    if (item.isUndoCorrupted) {
      (context.request as? FrontendUndoRequest)?.markUndoCorrupted()
    }
  }
}
