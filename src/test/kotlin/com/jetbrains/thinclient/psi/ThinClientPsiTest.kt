package com.jetbrains.thinclient.psi

import com.intellij.psi.PsiManager
import com.jetbrains.thinclient.StandInTest
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ThinClientPsiTest : StandInTest() {
  @Test
  fun `a backend file's PSI is one element holding the whole text`() {
    val file = runBlocking { manager.findFileAsync("a.txt", false) }!!
    val psiFile = assertIs<ThinClientPsiFile>(PsiManager.getInstance(project).findFile(file))
    val element = assertIs<ThinClientPsiElement>(psiFile.getChildren().single())
    assertEquals("alpha", element.getText())
  }
}
