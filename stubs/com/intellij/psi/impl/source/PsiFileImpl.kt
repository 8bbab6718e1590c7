// Stand-in for the host platform, not the real one.
package com.intellij.psi.impl.source

import com.intellij.lang.ASTNode
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType

abstract class PsiFileImpl(val elementType: IElementType, private val contentElementType: IElementType,
                           private val viewProvider: FileViewProvider) : PsiFile {
  private val root: ASTNode? by lazy {
    (contentElementType as IFileElementType).parseContents(LeafPsiElement(contentElementType, viewProvider.getContents()))
  }

  abstract fun accept(visitor: PsiElementVisitor)

  override fun getProject(): Project = viewProvider.getManager().project
  override fun getContainingFile(): PsiFile = this
  override fun getChildren(): Array<PsiElement> = listOfNotNull(root as? PsiElement).toTypedArray()
  override fun getText(): String? = root?.chars?.toString()
}
