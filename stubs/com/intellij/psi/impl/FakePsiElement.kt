// Stand-in for the host platform, not the real one.
package com.intellij.psi.impl

import com.intellij.psi.PsiElement

abstract class FakePsiElement : PsiElement
