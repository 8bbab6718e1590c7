package com.jetbrains.thinclient.editors

import com.intellij.openapi.vfs.VirtualFile

/**
 * The holder of the SyncPreloadedEditorCompositeHint
 */
class SyncEditorCompositeRequest(val file: VirtualFile) {
  /**
   * This stays null until a hint is assigned, so readers must handle the unset case.
   */
  var model: SyncPreloadedEditorCompositeHint? = null
}
