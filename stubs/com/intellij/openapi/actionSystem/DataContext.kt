// Stand-in for the host platform, not the real one.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project

fun interface DataContext {
  fun getData(dataId: String): Any?
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?
}

object PlatformCoreDataKeys {
  val PROJECT = DataKey<Project>("project")
  val FILE_EDITOR = DataKey<FileEditor>("fileEditor")
}
