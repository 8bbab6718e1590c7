// Stand-in for the host platform, not the real one.
package com.intellij.codeWithMe

class ClientId {
  companion object {
    /** The stand-in host has one local client and runs no code under a client id. */
    val currentOrNull: ClientId? get() = null
  }
}
