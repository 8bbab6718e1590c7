/*
 * Tests the PSI of thin-client files. A backend file maps to a ThinClientPsiFile whose single
 * ThinClientPsiElement holds all of its text, in line with the one-token lexer. A directory built
 * from a bare path is checked as well.
 */
package com.jetbrains.thinclient.psi

import com.intellij.psi.PsiManager
import com.jetbrains.thinclient.StandInTest
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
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

  @Test
  fun `a path-only directory has a name and a slash path, and no children`() {
    val directory = ThinClientPsiDirectory(project, "C:\\work\\src")
    // The backslashes of the Windows path become slashes in the virtual file path, and both names
    // are the last segment, src.
    assertEquals(listOf("src", "C:/work/src", "src"), listOf(directory.getName(), directory.getVirtualFile().path, directory.getVirtualFile().name))
    assertTrue(directory.isDirectory() && directory.getVirtualFile().isDirectory)
    assertTrue(directory.getFiles().isEmpty() && directory.getSubdirectories().isEmpty() && directory.getParent() == null)
  }
}
