/*
 * The thin client's single file type, bound to ThinClientLanguage; INSTANCE is its only instance.
 */
package com.jetbrains.thinclient.fs

import com.intellij.openapi.fileTypes.LanguageFileType

class ThinClientFileType private constructor() : LanguageFileType(ThinClientLanguage) {
  companion object {
    @JvmField
    val INSTANCE: ThinClientFileType = ThinClientFileType()
  }
}
