/*
 * Opens an editor composite on the frontend for a backend open request. It first loads the file's
 * properties, then switches to the EDT under any modality. There it rechecks the lifetime and the
 * file, and hands the request flags to the host for deferred opening.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rd.ide.model.DeferredCompositeModel
import com.jetbrains.rd.ide.model.OpenWithFocusRequest
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openCompositeFile(
  fileManager: ThinClientVirtualFileManager,
  compositeId: RdFileEditorCompositeId,
  compositeIdLifetime: Lifetime,
  host: FrontendFileEditorHost,
  openRequest: OpenWithFocusRequest,
  deferredModel: DeferredCompositeModel,
  listener: FrontendFileEditorHost.MyProtocolListener,
) {
  // If the file manager yields null for this file id, the function returns and nothing opens.
  val file = fileManager.ensureFilePropertiesLoaded(compositeId.fileId) ?: return

  // ModalityState.any() lets the open go ahead even while a modal dialog is showing.
  withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
    // The lifetime or the file may end while the call waits for the EDT, so both are checked again
    // here.
    if (compositeIdLifetime.isNotAlive || !file.isValid) return@withContext

    host.disallowSelectionPumping(compositeId, openRequest.selectAsCurrent)
    // A null open mode stays null, and any other value is converted by the listener's fromModel.
    host.openCompositeDeferred(
      compositeIdLifetime,
      compositeId,
      deferredModel,
      file,
      openRequest.requestFocus,
      openRequest.selectAsCurrent,
      openRequest.openMode?.let(listener::fromModel),
      openRequest.isSingletonEditorInWindow,
      openRequest.isPinned,
      openRequest.forceFocus,
    )
  }
}
