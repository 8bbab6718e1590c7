/*
 * Keeps a counter per file id, with -1 as a sentinel marking that id as corrupted. A collection of
 * ids is read as a group: its counter is the smallest member counter, and it is corrupted if any
 * member is. An empty collection maps to one private placeholder key. A corrupted entry reads as
 * zero and ignores increments, and only resetUndoCorrupted brings it back to zero.
 */
package com.jetbrains.thinclient.undo

import com.jetbrains.rd.ide.model.RdFileId
import java.util.concurrent.ConcurrentHashMap

class UndoPerformedCounters {
    companion object {
        private const val INITIAL_COUNTER = 0
        private const val CORRUPTED_DOC = -1
    }

    private val counters = ConcurrentHashMap<RdFileId, Int>()

    fun getUndoCounter(ids: Collection<RdFileId>): Int {
        if (ids.isEmpty()) {
            return counters[NullRdFileId].getCounter()
        }
        // Example: ids at 3 and 5 plus an unseen id give min(3, 5, 0) = 0, and a corrupted id also
        // counts as 0.
        return ids.map { counters[it].getCounter() }.minOf { it }
    }

    fun incrementUndoCounter(ids: Collection<RdFileId>) {
        if (ids.isEmpty()) {
            incrementCounter(NullRdFileId)
        }
        else {
            ids.forEach { incrementCounter(it) }
        }
    }

    fun isUndoCorrupted(ids: Collection<RdFileId>): Boolean {
        if (ids.isEmpty()) {
            return counters[NullRdFileId].isCorrupted()
        }
        return ids.any { counters[it].isCorrupted() }
    }

    fun markUndoCorrupted(ids: Collection<RdFileId>): Boolean = ids.mark(isCorrupted = true)

    fun resetUndoCorrupted(ids: Collection<RdFileId>): Boolean = ids.mark(isCorrupted = false)

    /**
     * Returns true if any entry changed; map visits every id before any checks the results, so no
     * id is skipped.
     */
    private fun Collection<RdFileId>.mark(isCorrupted: Boolean): Boolean =
        if (isEmpty()) {
            if (isCorrupted) markCorrupted(NullRdFileId) else resetCorrupted(NullRdFileId)
        }
        else {
            map {
                if (isCorrupted) markCorrupted(it) else resetCorrupted(it)
            }.any { it }
        }

    private fun Int?.getCounter(): Int {
        if (this == null || this == CORRUPTED_DOC) {
            return INITIAL_COUNTER
        }
        return this
    }

    private fun incrementCounter(id: RdFileId) {
        val lastCounter = counters.getOrDefault(id, INITIAL_COUNTER)
        // The sentinel must stay put, because adding one would turn -1 into a valid 0.
        if (lastCounter == CORRUPTED_DOC) return
        counters[id] = lastCounter + 1
    }

    private fun Int?.isCorrupted(): Boolean = this != null && this == CORRUPTED_DOC

    private fun markCorrupted(id: RdFileId): Boolean {
        val counter = counters[id]
        // An entry already at the sentinel is left as it is, and false reports that nothing
        // changed.
        if (counter != null && counter == CORRUPTED_DOC) return false
        counters[id] = CORRUPTED_DOC
        return true
    }

    private fun resetCorrupted(id: RdFileId): Boolean {
        val counter = counters[id]
        // Only an entry at the sentinel is reset, so an unseen id stays absent and a normal
        // counter keeps its value.
        if (counter == null || counter != CORRUPTED_DOC) return false
        counters[id] = INITIAL_COUNTER
        return true
    }

    // Key used when no file ids are given
    private object NullRdFileId : RdFileId()
}
