/*
 * Tests ThinClientVirtualFileManager against the backend from standIn. It covers resolving ids and
 * paths to ThinClientVirtualFile with the backend's properties, and the sharing and caching of
 * backend lookups, counted through backend.findFileCalls. It also covers reading content over the
 * protocol and how reads fail, sync that starts once per session, and refresh dropping files the
 * cache lost.
 */
package com.jetbrains.thinclient.fs

import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rdclient.client.FrontendAppSession
import com.jetbrains.thinclient.StandInTest
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.asDeferred
import org.junit.jupiter.api.Test

class ThinClientVirtualFileManagerTest : StandInTest() {
  /**
   * A getter, so each test asks the backend for the id only after boot has started standIn.
   */
  private val id get() = backend.fileId("a.txt")

  @Test
  fun `file by id and by document id has the backend's properties`() = runBlocking {
    val file = manager.ensureFilePropertiesLoaded(id)!!
    assertEquals(listOf("a.txt", "a.txt", true, false), listOf(file.name, file.path, file.isValid, file.isDirectory))
    // Lookup by document id gives the very object that lookup by file id loaded.
    assertSame(file, manager.getVirtualFile(RdDocumentIdWithFileId(id)))
  }

  @Test
  fun `unknown id gives null and an invalid file`() = runBlocking {
    val unknown = backend.fileId("missing.txt")
    assertNull(manager.ensureFilePropertiesLoaded(unknown))
    // getVirtualFile still gives an object for an unknown id, but without properties it is
    // invalid.
    assertFalse(manager.getVirtualFile(unknown).isValid)
  }

  @Test
  fun `concurrent callers for one id share one backend call`() = runBlocking {
    val release = CountDownLatch(1)
    // A blocking task on the protocol scheduler holds that thread, so both loads are pending
    // before any backend reply is processed.
    standIn.session.protocol.scheduler.queue { release.await() }
    // UNDISPATCHED runs each call at once up to its first suspension, so the second caller starts
    // while the first is still waiting.
    val first = async(start = CoroutineStart.UNDISPATCHED) { manager.ensureFilePropertiesLoaded(id) }
    val second = async(start = CoroutineStart.UNDISPATCHED) { manager.ensureFilePropertiesLoaded(id) }
    release.countDown()
    assertSame(first.await(), second.await())
    // One findFile call for two callers shows that a pending load is shared per id.
    assertEquals(1, backend.findFileCalls.get())
  }

  @Test
  fun `file by path is the backend's, then the cached one`() = runBlocking {
    val file = manager.findFileAsync("a.txt", false)!!
    assertEquals(id, file.fileId)
    // The call count after the first lookup; the later lookups by path, sync path and id must all
    // be served from the cache and leave it unchanged.
    val calls = backend.findFileCalls.get()
    assertSame(file, manager.findFileAsync("a.txt", false))
    assertSame(file, manager.findFileByPathSync("a.txt"))
    assertSame(file, manager.findFileAsync(id, false).asDeferred().await())
    assertEquals(calls, backend.findFileCalls.get())
    assertNull(manager.findFileAsync("missing.txt", false))
    assertNull(manager.findFileByPathSync("missing.txt"))
  }

  @Test
  fun `content comes over the protocol`() = runBlocking {
    assertEquals("alpha", manager.getInputStream(id).use { String(it.readBytes()) })
    val file = manager.getVirtualFile(id)
    // Requested content is kept in the properties, and contentsToByteArray uses it without asking
    // the backend, as the deletion below proves.
    manager.requestFileContentAsync(id, false, false)
    assertTrue(file.isContentAvailable)
    Files.delete(folder.resolve("a.txt"))
    assertEquals("alpha", String(file.contentsToByteArray()))
  }

  @Test
  fun `a read that fails on the backend is an IOException`() {
    Files.delete(folder.resolve("a.txt"))
    // With the file gone from disk, the backend's read fails and the stream surfaces that as
    // IOException on the first read.
    assertFailsWith<IOException> { manager.getInputStream(id).use { it.read() } }
  }

  @Test
  fun `reading on the protocol thread is refused`() {
    val stream = manager.getInputStream(id)
    val error = CompletableFuture<Throwable?>()
    // The read runs on the protocol scheduler and must throw IllegalStateException; the future
    // carries the error back to the test thread.
    standIn.session.protocol.scheduler.queue { error.complete(runCatching { stream.read() }.exceptionOrNull()) }
    assertIs<IllegalStateException>(error.get())
  }

  @Test
  fun `files sync once per session and take the backend's updates`() = runBlocking {
    val file = manager.ensureFilePropertiesLoaded(id)!!
    // With the first flag true, the request starts sync, and the backend records it.
    manager.requestFileContentAsync(id, true, false)
    assertEquals(listOf(id), backend.synced)
    Files.writeString(folder.resolve("a.txt"), "beta")
    // After invalidation, the test waits for isValid, that is, for the backend's update to bring
    // properties back, before reading the new content.
    manager.invalidateFile(id)
    backend.sendUpdate("a.txt")
    waitFor { file.isValid }
    assertEquals("beta", String(file.contentsToByteArray()))

    standIn.session.close()
    // A new session starts with no synced ids, so the same id is synced a second time on the next
    // lookup.
    FrontendAppSession.open(standIn.session.protocol)
    manager.findFileAsync("a.txt", false)
    assertEquals(listOf(id, id), backend.synced)
  }

  @Test
  fun `refresh stops syncing the files the cache dropped`() {
    runBlocking { manager.findFileAsync("a.txt", false) }
    // The manager's cache is expected to lose a.txt here, which refresh then reports to the
    // backend.
    exhaustMemory()
    manager.refresh()
    // The second refresh sends nothing, because collectStaleSyncedFiles forgets the ids it
    // returns; hence one list holding one id.
    manager.refresh()
    assertEquals(listOf(listOf(id)), backend.stoppedSyncing)
  }

  /** Soft references are cleared before the heap runs out. */
  private fun exhaustMemory() {
    val chunks = ArrayList<ByteArray>()
    try {
      // Allocates 8 MiB chunks (8 shl 20 = 8,388,608 bytes) until the heap runs out; the chunks
      // become unreachable when the method returns.
      while (true) chunks.add(ByteArray(8 shl 20))
    }
    catch (_: OutOfMemoryError) {
    }
  }
}
