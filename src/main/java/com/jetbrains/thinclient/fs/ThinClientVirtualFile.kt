package com.jetbrains.thinclient.fs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.fileEditor.FileEntry
import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile

/**
 * A backend file. Name, path and directory flag come from the properties the backend sent; without
 * properties (not loaded yet, or the backend does not have the file) the file is invalid.
 */
class ThinClientVirtualFile(
  val fileSystem: ThinClientVirtualFileSystem,
  override val fileId: RdFileId,
  @Volatile private var properties: RdFileProperties?
) : VirtualFile(), IProtocolVirtualFile {
  @Volatile
  var startupFileEntry: FileEntry? = null

  /**
   * Null makes the file invalid again, with an empty name and path and no directory flag, until
   * new properties arrive.
   */
  fun updateProperties(properties: RdFileProperties?) {
    this.properties = properties
  }

  fun areInitialPropertiesLoaded(): Boolean = properties != null

  /**
   * Only content sent along with the properties counts; a file with properties but no content
   * gives false.
   */
  val isContentAvailable: Boolean
    get() = properties?.content != null

  override fun getName(): String = properties?.name ?: ""

  override fun getPath(): String = properties?.path ?: ""

  override fun isDirectory(): Boolean = properties?.isDirectory ?: false

  override fun isValid(): Boolean = properties != null

  /**
   * Content sent with the properties is used as is; otherwise it is read over the protocol.
   */
  override fun contentsToByteArray(): ByteArray {
    // Without content this reads over the protocol and blocks. The manager refuses that read on
    // the protocol thread with IllegalStateException.
    return properties?.content ?: ThinClientVirtualFileManager.getInstance().getInputStream(fileId).use { it.readBytes() }
  }
}
