package com.jetbrains.thinclient

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.client.getFrontendSessionOrNull

/**
 * The application's frontend session, or null when none is open.
 */
fun getFrontendAppSessionOrNull(): ClientAppSession? = ApplicationManager.getApplication().getFrontendSessionOrNull()

/**
 * The application's frontend session; fails when none is open.
 */
val frontendAppSession: ClientAppSession
  get() = getFrontendAppSessionOrNull() ?: error("frontend session is not open")
