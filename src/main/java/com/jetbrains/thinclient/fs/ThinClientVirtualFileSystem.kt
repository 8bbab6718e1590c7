package com.jetbrains.thinclient.fs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application

/**
 * File system of the files that live on the backend.
 */
@Service(Service.Level.APP)
class ThinClientVirtualFileSystem {
  companion object {
    /**
     * Application-level service, so every project sees the same file system instance.
     */
    fun getInstance(): ThinClientVirtualFileSystem = application.service()
  }
}
