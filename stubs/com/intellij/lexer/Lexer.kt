// Stand-in for the host platform, not the real one.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class Lexer {
  abstract fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int)
  abstract fun getTokenType(): IElementType?
  abstract fun getTokenStart(): Int
  abstract fun getTokenEnd(): Int
  abstract fun advance()
}
