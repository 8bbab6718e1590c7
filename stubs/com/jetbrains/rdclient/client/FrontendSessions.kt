// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.client

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.extensions.typeArgumentOf
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.RdExtBase
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.patches.FrontendEngine
import java.util.concurrent.ConcurrentHashMap

class FrontendAppSession private constructor(val protocol: IProtocol) : ComponentManagerImpl("applicationService", null), ClientAppSession {
  val lifetime = LifetimeDefinition()
  val engine = FrontendEngine(this)
  internal val projectSessions = ConcurrentHashMap<Project, FrontendProjectSession>()

  /** Opens a project on the backend's solution, and its session, firing the solution-extension listeners. */
  fun openProject(name: String): Project {
    val project = ProjectImpl(name)
    val session = FrontendProjectSession(this, project, lifetime.createNested())
    projectSessions[project] = session
    ProjectManager.getInstance().open(project)
    session.lifetime.onTermination { ProjectManager.getInstance().close(project); projectSessions.remove(project) }
    for (listener in SolutionExtListener.EP_NAME.extensionList) {
      @Suppress("UNCHECKED_CAST")
      val model = protocol.model(listener.typeArgumentOf(SolutionExtListener::class.java) as Class<RdExtBase>)
      listener.extensionCreated(session.lifetime, session, model)
    }
    return project
  }

  fun close() {
    lifetime.terminate()
  }

  companion object {
    @Volatile
    internal var current: FrontendAppSession? = null

    fun open(protocol: IProtocol): FrontendAppSession {
      val session = FrontendAppSession(protocol)
      current = session
      session.lifetime.onTermination { if (current === session) current = null }
      ClientSessionListener.EP_NAME.extensionList.forEach { it.appSessionInitialized(session.lifetime, session) }
      return session
    }
  }
}

class FrontendProjectSession(override val appSession: FrontendAppSession, override val project: Project, val lifetime: LifetimeDefinition)
  : ComponentManagerImpl("projectService", null), ClientProjectSession

fun ClientAppSession.getProtocol(): IProtocol = (this as FrontendAppSession).protocol

@get:JvmName("protocolOf")
val ClientAppSession.protocol: IProtocol get() = getProtocol()

@Suppress("UnusedReceiverParameter")
fun Application.getFrontendSessionOrNull(): ClientAppSession? = FrontendAppSession.current

fun Project.getFrontendProjectSession(): ClientProjectSession =
  FrontendAppSession.current?.projectSessions?.get(this) ?: error("no frontend session for $this")

/** The stand-in's project models live on the session's one protocol. */
fun ClientProjectSession.getProtocolModel(): IProtocol = appSession.getProtocol()
