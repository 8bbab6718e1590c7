// Stand-in for the host platform, not the real one.
package com.intellij.openapi.progress

class ProgressManager private constructor() {
  /** The stand-in cancels nothing, so every section is non-cancelable. */
  fun <T, E : Exception> computeInNonCancelableSection(computable: () -> T): T = computable()

  companion object {
    fun getInstance(): ProgressManager = ProgressManager()
  }
}
