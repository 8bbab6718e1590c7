/*
 * Lexes any range as a single token: start records the range, getTokenType reports it until
 * advance marks the lexer done.
 */
package com.jetbrains.thinclient.psi

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType

/**
 * The whole buffer is one ThinClientElementTypes.ELEMENT token; an empty buffer has none.
 */
class ThinClientLexer : Lexer() {
  private var start = 0
  private var end = 0
  private var done = true

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    start = startOffset
    end = endOffset
    // An empty or inverted range starts already done, so start(buf, 5, 5, 0) yields no token at
    // all.
    done = startOffset >= endOffset
  }

  override fun getTokenType(): IElementType? = if (done) null else ThinClientElementTypes.ELEMENT

  /**
   * Once done, the token start equals end, so an exhausted lexer reports an empty range at the end
   * offset.
   */
  override fun getTokenStart(): Int = if (done) end else start

  override fun getTokenEnd(): Int = end

  override fun advance() {
    done = true
  }
}
