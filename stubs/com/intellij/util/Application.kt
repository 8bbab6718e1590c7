// Stand-in for the host platform, not the real one.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

@get:JvmName("application")
val application: Application get() = ApplicationManager.getApplication()

fun getApplication(): Application = ApplicationManager.getApplication()

object PathUtil {
  fun toSystemIndependentName(path: String): String = path.replace('\\', '/')

  fun getFileName(path: String): String = path.trimEnd('/').substringAfterLast('/')
}
