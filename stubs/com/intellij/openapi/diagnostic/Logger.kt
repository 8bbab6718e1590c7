// Stand-in for the host platform, not the real one.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  val isTraceEnabled: Boolean get() = false

  fun trace(message: String) = write("TRACE", message, null)
  fun info(message: String) = write("INFO", message, null)
  fun warn(message: String, t: Throwable? = null) = write("WARN", message, t)
  fun error(message: String, t: Throwable? = null) = write("ERROR", message, t)

  private fun write(level: String, message: String, t: Throwable?) {
    // Stack traces print only for ERROR; IntelliJ's Logger.warn also records the throwable.
    System.err.println("$level - $category - $message" + (t?.takeIf { level == "ERROR" }?.let { "\n" + it.stackTraceToString() } ?: ""))
  }

  companion object {
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
