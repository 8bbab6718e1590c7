// Stand-in for the host platform, not the real one.
package com.intellij.openapi.rd.util

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.FrontendAppSession

fun ClientAppSession.getLifetime(): Lifetime = (this as FrontendAppSession).lifetime
