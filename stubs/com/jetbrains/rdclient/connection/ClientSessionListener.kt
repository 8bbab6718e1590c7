// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.connection

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.util.lifetime.Lifetime

interface ClientSessionListener {
  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession)

  companion object {
    val EP_NAME = ExtensionPointName<ClientSessionListener>("com.jetbrains.rdclient.clientSessionListener")
  }
}
