// Stand-in for the host platform, not the real one.
package com.intellij.psi.tree

import com.intellij.lang.ASTNode
import com.intellij.lang.Language

/**
 * Unlike the platform's IElementType, this constructor registers nothing and assigns no index.
 */
open class IElementType(val debugName: String, val language: Language?)

abstract class IFileElementType(debugName: String, language: Language?) : IElementType(debugName, language) {
  abstract fun parseContents(chameleon: ASTNode): ASTNode?
}

class TokenSet private constructor() {
  companion object {
    @JvmField
    val EMPTY = TokenSet()
  }
}
