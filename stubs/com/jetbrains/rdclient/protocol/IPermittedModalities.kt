// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.protocol

class IPermittedModalities private constructor() {
  /** The stand-in shows no modal dialogs, so the protocol is always pumped. */
  fun allowPumpProtocolUnderCurrentModality() {}

  companion object {
    fun getInstance(): IPermittedModalities = IPermittedModalities()
  }
}
