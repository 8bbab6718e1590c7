package com.jetbrains.thinclient.fs

import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap

/**
 * Ids of the files whose sync with the backend has started in this session.
 */
class ThinClientSyncedFilesTracker {
  private val syncedFiles = ConcurrentHashMap.newKeySet<RdFileId>()

  /**
   * True only the first time for an id.
   */
  fun markSyncStarted(fileId: RdFileId): Boolean = syncedFiles.add(fileId)

  /**
   * Returns the synced ids that are not current any more, and forgets them.
   */
  fun collectStaleSyncedFiles(currentIds: Set<RdFileId>): List<RdFileId> {
    // Stale ids are forgotten, so markSyncStarted for one of them returns true again and its sync
    // starts anew.
    val stale = syncedFiles.filter { it !in currentIds }
    syncedFiles.removeAll(stale.toSet())
    return stale
  }

  fun clear() {
    syncedFiles.clear()
  }
}
