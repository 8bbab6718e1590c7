// Stand-in for the host platform, not the real one.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, Boolean>()

  /**
   * Unknown keys give false here, unlike the platform, which throws for keys it does not define.
   */
  fun `is`(key: String): Boolean = values[key] ?: false

  fun setValue(key: String, value: Boolean) { values[key] = value }
}
