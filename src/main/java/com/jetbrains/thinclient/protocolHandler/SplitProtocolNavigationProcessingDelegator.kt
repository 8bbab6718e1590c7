/*
 * Forwards a protocol navigation command to the backend by firing it on the protocol model, with
 * the parameter map turned into a list of MapEntry pairs.
 */
package com.jetbrains.thinclient.protocolHandler

import com.intellij.ide.protocolHandler.ProtocolNavigationCommandProcessor
import com.jetbrains.rd.ide.model.MapEntry
import com.jetbrains.rd.ide.model.ParsedCommand
import com.jetbrains.rd.ide.model.jetBrainsProtocolCommandModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.thinclient.frontendAppSession

internal class SplitProtocolNavigationProcessingDelegator : ProtocolNavigationCommandProcessor {
  override suspend fun execute(target: String?, parameters: Map<String, String>, fragment: String?): String? {
    frontendAppSession.protocol.jetBrainsProtocolCommandModel
      .executeJetBrainsProtocolCommand.fire(ParsedCommand(target, parameters.map { MapEntry(it.key, it.value) }, fragment))
    // Null means no result string is returned here; any outcome is left to whoever handles the
    // fired command.
    return null
  }
}
