// Stand-in for the host platform, not the real one.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import java.util.concurrent.CopyOnWriteArrayList

interface Project : ComponentManager {
  val name: String
}

class ProjectImpl(override val name: String) : ComponentManagerImpl("projectService", Service.Level.PROJECT), Project

class ProjectManager {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: Array<Project> get() = projects.toTypedArray()

  fun open(project: Project) { projects.add(project) }

  fun close(project: Project) { projects.remove(project) }

  companion object {
    private val instance = ProjectManager()

    fun getInstance(): ProjectManager = instance
  }
}
