/*
 * Applies command items from patches on the frontend. On perform, an ordinary patch runs the item
 * through an RdCmdItemHandler backed by FrontendCmdModelSupport. A patch belonging to a
 * FrontendUndoRequest being rebased does not run the item; it only toggles
 * ForeignCommandProcessor's undo-disabled flag from the item's start or finish descriptor.
 * Rollback undoes only that toggle, and the soft, redo and merge operations do nothing.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.command.impl.ForeignCommandProcessor
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.ide.model.RdCmdItem
import com.jetbrains.rd.ide.model.RdCmdItemVersion
import com.jetbrains.rd.ide.model.RdPatchCmdFinish
import com.jetbrains.rd.ide.model.RdPatchCmdStart
import com.jetbrains.rd.platform.codeWithMe.undo.RdCmdItemHandler
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemHandler
import com.jetbrains.rdclient.requests.PatchItemOperationType

class FrontendCmdHandler : FrontendRdPatchItemHandler<RdCmdItemVersion, RdCmdItem> {
  private val handler: RdCmdItemHandler = RdCmdItemHandler(FrontendCmdModelSupport())

  override fun apply(item: RdCmdItem, context: FrontendRdPatchHandlerContext) {
    when (context.operation) {
      is PatchItemOperationType.Perform -> {
        // During an undo rebase the command item is not executed; only its start or finish
        // boundary is used.
        if (isUndoRebase(context)) {
          handleUndoRebase(item, false)
        } else {
          performItem(item, context)
        }
      }
      is PatchItemOperationType.SoftPerform -> {}
      is PatchItemOperationType.Rollback -> {
        // Rollbacks of non-undo patches leave everything untouched, because perform had run the
        // item without recording anything here to reverse.
        if (isUndoRebase(context)) {
          handleUndoRebase(item, true)
        }
      }
      is PatchItemOperationType.SoftRollback -> {}
      is PatchItemOperationType.Redo -> {}
      is PatchItemOperationType.SoftRedo -> {}
      is PatchItemOperationType.Merge -> {
      }
    }
  }

  private fun performItem(item: RdCmdItem, context: FrontendRdPatchHandlerContext) {
    try {
      handler.perform(item)
    } catch (e: RuntimeException) {
      // The whole patch is logged for context, and the exception is rethrown so the caller still
      // sees the failure.
      LOG.error("error during cmd item performing: $item\n" + "the whole patch:\n" +
                context.patch.changes.joinToString("\n"), e)
      throw e
    }
  }

  private fun isUndoRebase(context: FrontendRdPatchHandlerContext): Boolean {
    return context.request is FrontendUndoRequest
  }

  // Undo stays disabled between the command start and finish while an undo request is rebased
  private fun handleUndoRebase(item: RdCmdItem, isRollback: Boolean) {
    // Perform sets the flag to true at start and false at finish; rollback inverts both. Rolling
    // back in reverse order, finish first sets true and then start sets false, which ends with
    // undo enabled again.
    when (item.descriptor) {
      is RdPatchCmdStart -> {
        ForeignCommandProcessor.getInstance().isUndoDisabled = !isRollback
      }
      is RdPatchCmdFinish -> {
        ForeignCommandProcessor.getInstance().isUndoDisabled = isRollback
      }
      else -> {}
    }
  }

  companion object {
    private val LOG = logger<FrontendCmdHandler>()
  }
}
