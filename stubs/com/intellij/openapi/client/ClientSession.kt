// Stand-in for the host platform, not the real one.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

interface ClientSession

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}
