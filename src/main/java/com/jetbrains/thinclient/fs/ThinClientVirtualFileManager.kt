/*
 * Keeps an application-wide cache of frontend virtual files keyed by file id and keeps it in step
 * with the backend through the VFS protocol model. When an app session starts, the session
 * listener binds the model, and backend updates then flow into syncFile. syncFile creates or
 * reuses the cached file, fires startSyncing once per id and applies the new properties. Lookups
 * by id, document id or path return a cached file first and otherwise ask the backend through
 * findFile. Concurrent property requests for one id share a single pending promise, and file
 * content is read through a blocking InputStream fed by one getContent call.
 */
package com.jetbrains.thinclient.fs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.fileEditor.FileEntry
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.containers.CollectionFactory
import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.codeWithMe.model.RdFileSnapshot
import com.jetbrains.codeWithMe.model.RdFindFileParams
import com.jetbrains.codeWithMe.model.VfsModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.util.toPromise
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.connection.ClientSessionListener
import com.jetbrains.rdclient.protocol.IPermittedModalities
import com.jetbrains.thinclient.getFrontendAppSessionOrNull

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.swing.SwingUtilities

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.asDeferred
import org.jetbrains.concurrency.resolvedPromise

@Service(Service.Level.APP)
class ThinClientVirtualFileManager {
  companion object {
    private val LOG: Logger = Logger.getInstance(ThinClientVirtualFileManager::class.java)

    /**
     * Throws instead of returning null when the service is missing, naming the class loader and
     * current client id to help diagnose the failure.
     */
    fun getInstance(): ThinClientVirtualFileManager {
      return ApplicationManager.getApplication()
        .getService(ThinClientVirtualFileManager::class.java)
        ?: throw RuntimeException("Cannot find service ${ThinClientVirtualFileManager::class.java.name} (classloader=${ThinClientVirtualFileManager::class.java.classLoader}, client=${ClientId.currentOrNull})")
    }

    /**
     * Timeout in milliseconds, shared by the blocking wait in findFileByPathSync and the content
     * latch wait in ProtocolBaseInputStream.
     */
    private const val Timeout = 3000L
  }

  /**
   * Set by bindModel and cleared on session termination; requestFileProperties fails with "model
   * is not initialized" while this is null.
   */
  @Volatile
  private var modelLifetime: Lifetime? = null
  /**
   * Holds values as soft references, so idle files can be reclaimed under memory pressure, and the
   * eviction callback only logs. The field is a volatile var because session termination replaces
   * the whole map.
   */
  @Volatile
  private var cachedFiles: ConcurrentMap<RdFileId, ThinClientVirtualFile> = CollectionFactory.createConcurrentSoftValueMap<RdFileId, ThinClientVirtualFile>(
    /*onKeyEvicted = */ { _, _, fileId ->
      if (LOG.isTraceEnabled) {
        LOG.trace("Cached file is evicted from map, fileId: $fileId")
      }
    }
  )
  /**
   * Records the ids for which startSyncing was fired; refresh consults it to find ids that are no
   * longer cached.
   */
  private val syncedFilesTracker = ThinClientSyncedFilesTracker()

  /**
   * Holds at most one in-flight property request per file id; each entry removes itself once its
   * promise is processed.
   */
  private val pendingPropertyRequests = ConcurrentHashMap<RdFileId, Promise<ThinClientVirtualFile?>>()

  private fun bindModel(session: ClientAppSession) {
    val lifetime = session.getLifetime().also { this.modelLifetime = it }
    val vfsModel = session.getProtocol().vfsModel
    // Updates are handled on the protocol's background scheduler for as long as the session
    // lifetime lasts, and each one goes through syncFile.
    vfsModel.updates.adviseOn(lifetime, vfsModel.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler) {
      syncFile(it.id, it.properties)
    }
    lifetime.onTermination {
      syncedFilesTracker.clear()
      pendingPropertyRequests.clear()

      this.modelLifetime = null
      // do not invalidate the created files, only replace the cache
      cachedFiles = CollectionFactory.createConcurrentSoftValueMap()
      if (LOG.isTraceEnabled) {
        LOG.trace("Eviction listener is removed from cachedFiles map on lifetime termination")
      }
    }
  }

  /**
   * Resolved from the current frontend session on every call rather than from modelLifetime, and
   * throws when no session exists.
   */
  fun getVfsModel(): VfsModel = getFrontendAppSessionOrNull()?.getProtocol()?.vfsModel
                                ?: error("model is not initialized")

  /**
   * Returns Virtual File associated with [documentId], creates it with null properties if not exist.
   */
  fun getVirtualFile(documentId: RdDocumentId): ThinClientVirtualFile? = when (documentId) {
    is RdDocumentIdWithFileId -> getVirtualFile(documentId.fileId)
    is RdFileDocumentId -> getVirtualFile(RdFileIdOld(documentId.protocol, documentId.filePath))
    else -> null
  }

  fun findFileByPathSync(path: String): ThinClientVirtualFile? {
    // Logs a warning with a stack trace on every call to point out blocking callers.
    LOG.warn("Sync find by path call for $path", Throwable())

    // On the EDT this runs here, before the blocking wait below; elsewhere it is queued on the EDT.
    if (FrontendProcessInfo.isController() && Registry.`is`("editor.rd.reopen.editors.on.frontend")) {
      if (SwingUtilities.isEventDispatchThread()) IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
      else SwingUtilities.invokeLater {
        IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
      }
    }

    // Passes a null id so the lookup is by path only, and blocks the caller for up to Timeout
    // (3000 ms).
    return findFileAsync(null, path, false).blockingGet(Timeout.toInt())
  }

  /**
   * Always returns a file, which may still carry null properties until the backend answers.
   */
  fun getVirtualFile(
    fileId: RdFileId,
    fileEntry: FileEntry? = null
  ): ThinClientVirtualFile {
    return findFileWithAsyncParameters(fileId, fileEntry)
  }

  @ApiStatus.Internal
  suspend fun ensureFilePropertiesLoaded(fileId: RdFileId): ThinClientVirtualFile? {
    val file = getVirtualFile(fileId)
    if (file.areInitialPropertiesLoaded()) return file
    return requestFileProperties(fileId).asDeferred().await()
  }

  private fun findFileWithAsyncParameters(
    fileId: RdFileId,
    fileEntry: FileEntry?
  ): ThinClientVirtualFile {
    // The callback runs only when a new file is created, so an existing cached file keeps its
    // original startupFileEntry.
    return getOrCreateFile(fileId) { file ->
      if (LOG.isTraceEnabled) {
        LOG.trace("Request parameters update for $fileId")
      }
      file.startupFileEntry = fileEntry
      if (fileEntry == null) {
        // without a startup entry the properties are requested from the backend
        requestFileProperties(fileId)
      }
    }
  }

  private fun requestFileProperties(fileId: RdFileId): Promise<ThinClientVirtualFile?> {
    // Fast path: a cached file whose initial properties are loaded needs no backend call.
    val existingFile = cachedFiles[fileId]
    if (existingFile != null && existingFile.areInitialPropertiesLoaded()) {
      return resolvedPromise(existingFile)
    }
    // computeIfAbsent makes concurrent callers for the same id share one promise instead of
    // sending duplicate requests.
    return pendingPropertyRequests.computeIfAbsent(fileId) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Await new parameters for $fileId")
      }
      val request = RdFindFileParams(fileId, null, false)
      val lifetime = modelLifetime ?: error("model is not initialized")
      // The request is bound to the session lifetime, so it is cancelled when the session ends.
      val fileReply = getVfsModel().findFile.start(lifetime, request).toPromise(lifetime)
      val promise = fileReply
        .then { snapshot ->
          if (snapshot == null) {
            LOG.warn("couldn't find virtual file for $fileId")
            cachedFiles[fileId]?.updateProperties(null)
            null
          }
          else {
            syncFile(fileId, snapshot.properties)
          }
        }
      // The two-argument remove deletes the entry only while it still maps to this promise, so a
      // newer request for the same id stays in place.
      promise.onProcessed { pendingPropertyRequests.remove(fileId, promise) }
      promise
    }
  }

  /**
   * Clears properties but leaves the file in the cache, so later lookups return the same instance.
   */
  fun invalidateFile(fileId: RdFileId) {
    cachedFiles[fileId]?.updateProperties(null)
  }

  internal suspend fun requestFileContentAsync(fileId: RdFileId, forceUpdate: Boolean, forceVfsRefresh: Boolean) {
    val existingFile = cachedFiles[fileId]
    // Skips the request when content is already present, unless forceUpdate is set.
    if (existingFile != null && existingFile.isContentAvailable && !forceUpdate) {
      return
    }
    // The third argument asks for content; forceVfsRefresh is passed through to the backend.
    val findFileRequest = RdFindFileParams(fileId, null, true, forceVfsRefresh)
    val fileSnapshot = getVfsModel().findFile.startSuspending(findFileRequest)
    if (fileSnapshot == null) {
      LOG.warn("Couldn't find virtual file for $fileId")
      cachedFiles[fileId]?.updateProperties(null)
    } else {
      syncFile(fileId, fileSnapshot.properties)
    }
  }

  /**
   * Shared by model updates, property replies and find results. A missing file is created here
   * without the onFileCreated callback, so no extra property request or startup entry is set.
   */
  private fun syncFile(fileId: RdFileId, properties: RdFileProperties?): ThinClientVirtualFile {
    val file = getOrCreateFile(fileId)
    startSyncingIfNeeded(fileId)
    if (LOG.isTraceEnabled) {
      LOG.trace("Updating file $fileId properties to $properties")
    }
    file.updateProperties(properties)
    return file
  }

  private fun startSyncingIfNeeded(fileId: RdFileId) {
    // markSyncStarted returns false for an id already marked, which keeps startSyncing from firing
    // twice for it.
    if (!syncedFilesTracker.markSyncStarted(fileId)) return
    getVfsModel().startSyncing.fire(fileId)
  }

  private fun getOrCreateFile(
    fileId: RdFileId,
    onFileCreated: (ThinClientVirtualFile) -> Unit = {}
  ): ThinClientVirtualFile {
    // Kotlin's getOrPut on a ConcurrentMap may run the lambda and then discard the result when
    // another thread inserts first, so onFileCreated can run for a file that is never cached.
    return cachedFiles.getOrPut(fileId) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Creating a virtual file for $fileId with default (null) properties")
      }
      val file = ThinClientVirtualFile(ThinClientVirtualFileSystem.getInstance(), fileId, null)
      onFileCreated(file)
      file
    }
  }

  fun findFileAsync(
    fileId: RdFileId,
    requestContent: Boolean
  ): Promise<ThinClientVirtualFile?> {
    return findFileAsync(fileId, null, requestContent)
  }

  suspend fun findFileAsync(
    path: String,
    requestContent: Boolean
  ): ThinClientVirtualFile? {
    // A linear scan over all cached files; only valid files whose path matches exactly are reused.
    val existingFile = cachedFiles.values.firstOrNull { it.isValid && it.path == path }
    if (existingFile != null) return existingFile
    val request = RdFindFileParams(null, path, requestContent)
    val snapshot = getVfsModel().findFile.startSuspending(request)
    if (snapshot == null) {
      LOG.warn("Couldn't asynchronously find virtual file for $request")
      return null
    }
    return syncFile(snapshot.id, snapshot.properties)
  }

  /**
   * Either fileId or path must be non-null. An id hit returns the cached file whatever its
   * validity, while a path hit also requires isValid.
   */
  private fun findFileAsync(
    fileId: RdFileId?,
    path: String?,
    requestContent: Boolean
  ): Promise<ThinClientVirtualFile?> {
    require(fileId != null || path != null)

    if (fileId != null) {
      val existingFile = cachedFiles[fileId]
      if (existingFile != null) {
        return resolvedPromise(existingFile)
      }
    }

    if (path != null) {
      val existingFile = cachedFiles.values.firstOrNull { it.isValid && it.path == path }
      if (existingFile != null) return resolvedPromise(existingFile)
    }

    if (LOG.isTraceEnabled) {
      LOG.trace("Await new parameters for $fileId")
    }

    val request = RdFindFileParams(fileId, path, requestContent)
    // Unlike requestFileProperties, this request is not bound to the model lifetime.
    val fileReply = getVfsModel().findFile.start(request)
    return fileReply.toPromise().then { snapshot ->
      if (snapshot == null) {
        LOG.warn("couldn't asynchronously find virtual file for $request")
        fileId?.let {
          cachedFiles[it]?.updateProperties(null)
        }
        null
      }
      else {
        // Prefers the caller's id, so the result is cached under the requested key; for path
        // lookups the snapshot's id is used.
        syncFile(fileId ?: snapshot.id, snapshot.properties)
      }
    }
  }

  fun refresh() {
    // Takes a snapshot of the current keys, so concurrent cache changes do not affect the
    // comparison.
    val currentFileIds = cachedFiles.keys.toSet()
    val replacedSyncedFiles = syncedFilesTracker.collectStaleSyncedFiles(currentFileIds)

    if (replacedSyncedFiles.isNotEmpty()) {
      // Stale ids are sent in one batch, and only when there is at least one.
      getVfsModel().stopSyncing.fire(replacedSyncedFiles)
    }
  }

  fun getInputStream(fileId: RdFileId): InputStream {
    return ProtocolBaseInputStream(getVfsModel(), fileId)
  }

  /**
   * Starts getContent at construction. Every read waits on the latch for the reply, then delegates
   * to an in-memory ByteArrayInputStream of the whole content.
   */
  class ProtocolBaseInputStream(vfsModel: VfsModel, fileId: RdFileId) : InputStream() {
    private val lifetimeDefinition = LifetimeDefinition()
    private val latch = CountDownLatch(1)
    private val scheduler: IScheduler = vfsModel.protocolOrThrow.scheduler.asRdDispatcher.backgroundScheduler

    @Volatile
    private var inputStream: ByteArrayInputStream? = null

    @Volatile
    private var error: Throwable? = null

    @Volatile
    private var isClosed: Boolean = false

    init {
      // The reply arrives on the background scheduler and is handled once; a reply that comes
      // after close is ignored.
      vfsModel.getContent.start(lifetimeDefinition, fileId, scheduler).result.adviseOnce(lifetimeDefinition) { result ->
        if (isClosed) return@adviseOnce

        try {
          // unwrap throws for a failed reply; the exception is stored, and the finally block
          // releases waiters on both paths.
          val content = result.unwrap()
          inputStream = ByteArrayInputStream(content)
        }
        catch (exception: Throwable) {
          error = exception
        }
        finally {
          latch.countDown()
        }
      }
    }

    private fun <T> logLatency(block: () -> T): T {
      val beforeBlock = System.currentTimeMillis()
      val value = block()
      val latency = System.currentTimeMillis() - beforeBlock
      // Warns when the wrapped block took 1000 ms or more, for example a latch wait that ends at
      // 1200 ms.
      if (latency >= LatencyLogThreshold) {
        LOG.warn("Slow sync call for ProtocolVirtualFile input stream: $latency ms")
      }
      return value
    }

    private fun getInputStream(): InputStream {
      // The reply is delivered on this scheduler, so waiting on its own thread would block the
      // delivery the latch needs.
      check(!scheduler.isActive) {
        "Illegal thread: ${Thread.currentThread()}. Access to the InputStream from this thread can cause a deadlock"
      }
      // await returns false after Timeout, which turns into a TimeoutException rather than an
      // IOException.
      if (!logLatency { latch.await(Timeout, TimeUnit.MILLISECONDS) }) {
        throw TimeoutException("Failed to get InputStream in $Timeout ms")
      }
      // Content wins; otherwise a stored failure is rethrown as the cause of an IOException, else
      // a plain IOException is thrown.
      return inputStream ?: error?.let { throw IOException("Failed to read from ProtocolBaseInputStream", it) }
             ?: throw IOException("Failed to read from ProtocolBaseInputStream")
    }

    override fun read(): Int {
      return getInputStream().read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      return getInputStream().read(b, off, len)
    }

    override fun skip(n: Long): Long {
      return getInputStream().skip(n)
    }

    override fun available(): Int {
      return getInputStream().available()
    }

    /**
     * Repeated calls do nothing. Terminating the lifetime cancels a getContent request that is
     * still pending.
     */
    override fun close() {
      if (isClosed) return

      inputStream?.close()
      lifetimeDefinition.terminate()
      isClosed = true
    }

    companion object {
      private const val LatencyLogThreshold = 1000L
    }
  }

  /**
   * Binds the manager to each app session as it initializes, so updates start flowing for that
   * session's lifetime.
   */
  class SessionListener : ClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      getInstance().bindModel(session)
    }
  }
}
