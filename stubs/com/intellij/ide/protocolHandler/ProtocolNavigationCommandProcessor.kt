// Stand-in for the host platform, not the real one.
package com.intellij.ide.protocolHandler

import com.intellij.openapi.extensions.ExtensionPointName

interface ProtocolNavigationCommandProcessor {
  suspend fun execute(target: String?, parameters: Map<String, String>, fragment: String?): String?

  companion object {
    val EP_NAME = ExtensionPointName<ProtocolNavigationCommandProcessor>("com.intellij.protocolNavigationCommandProcessor")
  }
}
