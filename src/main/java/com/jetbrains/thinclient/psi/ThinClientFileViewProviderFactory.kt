/*
 * Returns a ThinClientFileViewProvider for every request, ignoring the requested language and the
 * eventSystemEnabled flag, since that provider always enables events.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import com.intellij.psi.FileViewProviderFactory
import com.intellij.psi.PsiManager

class ThinClientFileViewProviderFactory : FileViewProviderFactory {
  override fun createFileViewProvider(file: VirtualFile, language: Language, manager: PsiManager,
                                      eventSystemEnabled: Boolean): FileViewProvider {
    return ThinClientFileViewProvider(manager, file)
  }
}
