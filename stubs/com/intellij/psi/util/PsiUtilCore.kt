// Stand-in for the host platform, not the real one.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiUtilCore {
  @JvmField
  val NULL_PSI_ELEMENT: PsiElement = object : PsiElement {}
}
