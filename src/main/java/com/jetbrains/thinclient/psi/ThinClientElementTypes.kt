/*
 * Defines the thin client element types; parsing the file skips any lexer or parser and wraps the
 * whole file text in a single leaf element.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.ASTNode
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.jetbrains.thinclient.fs.ThinClientLanguage

object ThinClientElementTypes {
  val ELEMENT: IElementType = IElementType("ThinClientElement", ThinClientLanguage)
  val FILE: IFileElementType = object : IFileElementType("ThinClientFile", ThinClientLanguage) {
    override fun parseContents(chameleon: ASTNode): ASTNode {
      return ThinClientPsiElement(chameleon.chars)
    }
  }
}
