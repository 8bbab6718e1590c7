/*
 * Base for tests that need a running frontend session: the temporary folder gets a.txt before
 * standIn starts, and the session is closed after every test.
 */
package com.jetbrains.thinclient

import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.fail
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import standin.StandIn
import standin.start

/** Boots the host as the start does, over a temporary folder holding a.txt. */
abstract class StandInTest {
  @TempDir
  lateinit var folder: Path
  lateinit var standIn: StandIn
  val backend get() = standIn.backend
  val project get() = standIn.project
  val manager get() = ThinClientVirtualFileManager.getInstance()

  @BeforeEach
  fun boot() {
    Files.writeString(folder.resolve("a.txt"), "alpha")
    standIn = start(folder)
  }

  @AfterEach
  fun close() = standIn.session.close()

  fun waitFor(condition: () -> Boolean) {
    // Polls up to 500 times at 10 ms intervals, so a condition gets about five seconds before the
    // test fails.
    repeat(500) { if (condition()) return; Thread.sleep(10) }
    fail("timed out")
  }
}
