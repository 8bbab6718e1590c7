// Stand-in for the host platform, not the real one.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionBean
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.vfs.VirtualFile

interface FileType

abstract class LanguageFileType(val language: Language) : FileType

object FileTypeRegistry {
  /** The stand-in host has no file types of its own: every file gets the first one that plug-ins register. */
  fun getFileTypeByFile(@Suppress("UNUSED_PARAMETER") file: VirtualFile): LanguageFileType? = fileTypeBean()?.instance as LanguageFileType?

  internal fun fileTypeBean(): ExtensionBean? = PluginDescriptors.beans("com.intellij.fileType").firstOrNull()
}
