// Stand-in for the host platform, not the real one.
package com.intellij.ide.dnd

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import java.io.File
import javax.swing.tree.TreeNode

interface TransferableWrapper {
  fun asFileList(): MutableList<File>?
  fun getTreeNodes(): Array<TreeNode>?
  fun getPsiElements(): Array<PsiElement>?
  fun getVirtualFiles(): Array<VirtualFile>?
}
