/*
 * Wraps an RdPatchCmdBase item with a mutable isSent flag, which starts as false.
 */
package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdPatchCmdBase

open class SendableCommandItem<I: RdPatchCmdBase>(val item: I, var isSent: Boolean = false)
