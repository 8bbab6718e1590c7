// Stand-in for the host platform, not the real one.
package com.intellij.lang

import com.intellij.lexer.Lexer
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

abstract class Language(val id: String)

interface ASTNode {
  val chars: CharSequence
}

interface PsiParser

interface ParserDefinition {
  fun createLexer(project: Project?): Lexer
  fun createParser(project: Project): PsiParser
  fun getFileNodeType(): IFileElementType
  fun getWhitespaceTokens(): TokenSet
  fun getCommentTokens(): TokenSet
  fun getStringLiteralElements(): TokenSet
  fun createElement(node: ASTNode): PsiElement
  fun createFile(viewProvider: FileViewProvider): PsiFile
  fun spaceExistenceTypeBetweenTokens(left: ASTNode, right: ASTNode): SpaceRequirements

  enum class SpaceRequirements { MAY }
}

object LanguageParserDefinitions {
  /**
   * Matches only the exact language id; IntelliJ's language extensions also fall back to the base
   * language's registration.
   */
  fun forLanguage(language: Language): ParserDefinition? =
    PluginDescriptors.extension("com.intellij.lang.parserDefinition", "language", language.id) as ParserDefinition?
}
