/*
 * Wraps an RdPatchCmdFinish descriptor as a sendable command item.
 */
package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdPatchCmdFinish

class FinishCommand(item: RdPatchCmdFinish) :
  SendableCommandItem<RdPatchCmdFinish>(item)
