// Stand-in for the host platform, not the real one.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  /** The stand-in runs a single frontend, which controls its session. */
  fun isController(): Boolean = true
}
