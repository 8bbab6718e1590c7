/*
 * Leaf PSI element of type ELEMENT that holds the whole text of a thin client file.
 */
package com.jetbrains.thinclient.psi

import com.intellij.psi.impl.source.tree.LeafPsiElement

class ThinClientPsiElement(text: CharSequence) : LeafPsiElement(ThinClientElementTypes.ELEMENT, text)
