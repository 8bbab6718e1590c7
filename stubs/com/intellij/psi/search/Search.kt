// Stand-in for the host platform, not the real one.
package com.intellij.psi.search

abstract class GlobalSearchScope

interface PsiElementProcessor<T>
