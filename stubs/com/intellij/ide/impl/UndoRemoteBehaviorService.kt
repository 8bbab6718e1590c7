// Stand-in for the host platform, not the real one.
package com.intellij.ide.impl

import com.intellij.openapi.util.registry.Registry

object UndoRemoteBehaviorService {
  const val SPECULATIVE_UNDO_KEY = "undo.speculative.enabled"

  fun isSpeculativeUndoEnabled(): Boolean = Registry.`is`(SPECULATIVE_UNDO_KEY)
}
