/*
 * Sets up a parser definition in which no real parsing happens: the FILE element type builds the
 * tree itself, so no parser is needed and no whitespace, comment or string tokens are declared.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.PsiUtilCore

class ThinClientParserDefinition : ParserDefinition {
  override fun createLexer(project: Project?): ThinClientLexer {
    return ThinClientLexer()
  }

  /**
   * Always fails with an error; FILE's parseContents makes the tree without going through a
   * parser.
   */
  override fun createParser(project: Project): Nothing {
    error("trying to parse thin client file")
  }

  override fun getFileNodeType(): IFileElementType {
    return ThinClientElementTypes.FILE
  }

  override fun getWhitespaceTokens(): TokenSet {
    return TokenSet.EMPTY
  }

  override fun getCommentTokens(): TokenSet {
    return TokenSet.EMPTY
  }

  override fun getStringLiteralElements(): TokenSet {
    return TokenSet.EMPTY
  }

  /**
   * Every AST node maps to the shared null PSI element instead of a dedicated class.
   */
  override fun createElement(node: ASTNode): PsiElement {
    return PsiUtilCore.NULL_PSI_ELEMENT
  }

  /**
   * Files are backed by ThinClientPsiFile, whose root element type is FILE.
   */
  override fun createFile(viewProvider: FileViewProvider): PsiFile {
    return ThinClientPsiFile(viewProvider)
  }

  override fun spaceExistenceTypeBetweenTokens(left: ASTNode, right: ASTNode): ParserDefinition.SpaceRequirements {
    return ParserDefinition.SpaceRequirements.MAY
  }
}
