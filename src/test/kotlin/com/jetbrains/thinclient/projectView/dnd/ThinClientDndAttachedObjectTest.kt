/*
 * Checks that ThinClientDndAttachedObject.ProjectViewItems returns its virtual files as an array,
 * and null when it is built without a file list.
 */
package com.jetbrains.thinclient.projectView.dnd

import com.intellij.testFramework.LightVirtualFile
import kotlin.test.assertContentEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class ThinClientDndAttachedObjectTest {
  @Test
  fun `project view items offer their virtual files, or null when there are none`() {
    val file = LightVirtualFile("a.txt")
    assertContentEquals(arrayOf(file), ThinClientDndAttachedObject.ProjectViewItems("items", listOf(1), listOf(file)).getVirtualFiles())
    assertNull(ThinClientDndAttachedObject.ProjectViewItems("items", listOf(1)).getVirtualFiles())
  }
}
