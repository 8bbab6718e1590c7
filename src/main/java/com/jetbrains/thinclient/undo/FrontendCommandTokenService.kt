/*
 * Tracks at most one in-progress command as an AutoCloseable in an atomic slot. startCommand and
 * finishCommand must alternate: a second start fails its check, and a finish without a start
 * raises an error. finishCommand closes the token and clears the slot even when closing throws.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import com.intellij.util.application

import java.util.concurrent.atomic.AtomicReference

/**
 * Allows to check if currently there is a CommandProcessor command in progress.
 */
@Service(Service.Level.APP)
class FrontendCommandTokenService {
  private val inProgressCommand = AtomicReference<AutoCloseable>()

  fun assertNoCommand() {
    // require throws IllegalArgumentException when a command is active.
    require(inProgressCommand.get() == null)
  }

  fun isInsideCommand() = inProgressCommand.get() != null

  fun startCommand(command: AutoCloseable) {
    // compareAndSet makes the change from null to a command atomic, so of two concurrent starts
    // only one can succeed.
    check(inProgressCommand.compareAndSet(null, command)) { "command already in progress" }
  }

  fun finishCommand() {
    val command = inProgressCommand.get() ?: error("no command in progress")
    try {
      command.close()
    } finally {
      inProgressCommand.set(null)
    }
  }

  companion object {
    val instance: FrontendCommandTokenService?
      get() = ProgressManager.getInstance().computeInNonCancelableSection<FrontendCommandTokenService, Exception> {
        application.service<FrontendCommandTokenService>()
      }
  }
}
