/*
 * PSI file for thin client content that uses FILE as both its element type and content type, so
 * its tree is FILE's single leaf.
 */
package com.jetbrains.thinclient.psi

import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.source.PsiFileImpl
import com.jetbrains.thinclient.fs.ThinClientFileType

class ThinClientPsiFile(viewProvider: FileViewProvider) : PsiFileImpl(ThinClientElementTypes.FILE, ThinClientElementTypes.FILE, viewProvider) {
  override fun getFileType(): ThinClientFileType {
    return ThinClientFileType.INSTANCE
  }

  /**
   * Visitors receive only visitFile; there is no language-specific callback.
   */
  override fun accept(visitor: PsiElementVisitor) {
    visitor.visitFile(this)
  }

  companion object {
    private val LOG = Logger.getInstance(ThinClientPsiFile::class.java)
  }
}
