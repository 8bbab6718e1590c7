/*
 * Sends navigation requests from the frontend to the backend through the project's
 * document-operation protocol model. Each request names a target by base-relative path or by
 * RdFileId, and carries an offset and the project's rd id. Only the path-based variants log the
 * request.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.NavigationByFileId
import com.jetbrains.rd.ide.model.NavigationByPath
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.getProjectDocumentOperationModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.getProtocolModel

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly

internal val LOG = logger<FrontendGuestNavigationService>()

@Service(Service.Level.PROJECT)
internal class FrontendGuestNavigationService(private val project: Project) {

  @ApiStatus.ScheduledForRemoval
  @Deprecated("don't use paths in protocol")
  fun navigateViaBackend(pathRelativeToBasePath: String, offset: Int = 0) {
    LOG.info("sending request to backend to navigate to $pathRelativeToBasePath with offset $offset")
    // Fires a one-way signal, so the caller does not wait for the backend to act.
    project.getFrontendProjectSession().getProtocolModel().getProjectDocumentOperationModel().navigate.fire(NavigationByPath(pathRelativeToBasePath, offset, project.getRdProjectId()))
  }

  fun navigateViaBackend(fileId: RdFileId, offset: Int = 0) {
    // This is the file-id counterpart of the deprecated path overload, and it logs nothing.
    project.getFrontendProjectSession().getProtocolModel().getProjectDocumentOperationModel().navigate.fire(NavigationByFileId(fileId, offset, project.getRdProjectId()))
  }

  @TestOnly
  suspend fun navigateViaBackendAsync(pathRelativeToBasePath: String, offset: Int = 0) {
    LOG.info("sending request to backend to navigate to $pathRelativeToBasePath with offset $offset")
    // Unlike the fire-based overloads, this suspends on the protocol call, so a test resumes only
    // after the backend has answered.
    project.getFrontendProjectSession().getProtocolModel().getProjectDocumentOperationModel().navigateAsync.startSuspending(NavigationByPath(pathRelativeToBasePath, offset, project.getRdProjectId()))
  }
}
