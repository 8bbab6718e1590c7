// Stand-in for the host platform, not the real one.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

open class LeafPsiElement(val elementType: IElementType, text: CharSequence) : ASTNode, PsiElement {
  override val chars: CharSequence = text
  override fun getText(): String = chars.toString()
}
