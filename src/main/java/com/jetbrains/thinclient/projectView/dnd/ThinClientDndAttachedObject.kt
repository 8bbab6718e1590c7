package com.jetbrains.thinclient.projectView.dnd

import com.intellij.ide.dnd.TransferableWrapper
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

import java.awt.datatransfer.Transferable
import java.io.File

import javax.swing.tree.TreeNode

/**
 * Represents attached objects to be used during DnD.
 */
sealed interface ThinClientDndAttachedObject {

  /**
   * Represents an array of files or folders that should be applied to backend during DnD.
   */
  data class LocalFiles(
    val filesTransferable: Transferable
  ) : ThinClientDndAttachedObject

  /**
   * Represents an array of Project View Items that are lifted from frontend side.
   */
  data class ProjectViewItems(
    val name: String,
    val ids: List<Int>,
    private val files: List<VirtualFile> = emptyList(),
  ) : ThinClientDndAttachedObject, TransferableWrapper {
    /**
     * TransferableWrapper
     */
    override fun asFileList(): MutableList<File>? = null

    override fun getTreeNodes(): Array<TreeNode>? = null

    override fun getPsiElements(): Array<PsiElement>? = null

    /**
     * When no files were attached this returns null rather than an empty array. Tree nodes, PSI
     * elements and java.io files are never offered, so virtual files are the only payload.
     */
    override fun getVirtualFiles(): Array<VirtualFile>? {
      if (files.isEmpty()) {
        return null
      } else {
        return files.toTypedArray()
      }
    }
  }
}
