// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.actions

enum class ActionCallStrategy { FrontendOnly, FrontendSpeculativeWithBackendCheck, BackendOnly }
