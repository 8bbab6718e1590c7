/*
 * Models a directory by its path alone, with no real file system behind it. The path is normalized
 * once, and the name and a light virtual file are derived from it. The directory reports itself as
 * valid, with no parent, no containing file and no children.
 */
package com.jetbrains.thinclient.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.impl.FakePsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.PathUtil

class ThinClientPsiDirectory(private val projectImpl: Project, path: String) : FakePsiElement(), PsiDirectory {
  /**
   * Normalized once at construction. For example, C:\proj\src becomes C:/proj/src, so getName
   * returns src.
   */
  val systemIndependentPath: String = PathUtil.toSystemIndependentName(path)

  override fun getName(): String {
    return PathUtil.getFileName(systemIndependentPath)
  }

  override fun getProject(): Project = projectImpl

  override fun isValid() = true

  override fun isDirectory() = true

  /**
   * Builds a new light file on each call, so two calls return different objects for the same
   * directory.
   */
  override fun getVirtualFile(): LightVirtualFile {
    val systemIndependentPath = systemIndependentPath
    // Light directory stand-in that only knows its path
    return object : LightVirtualFile(PathUtil.getFileName(systemIndependentPath)) {
      override fun getPath(): String = systemIndependentPath

      override fun isDirectory(): Boolean = true
    }
  }

  override fun getContainingFile(): Nothing? {
    return null
  }

  /**
   * No parent is known from a bare path, so walking upward stops here.
   */
  override fun getParentDirectory(): PsiDirectory? {
    return null
  }

  override fun getParent(): PsiDirectory? {
    return null
  }

  override fun findSubdirectory(name: String): PsiDirectory? {
    return null
  }

  override fun findFile(name: String): PsiFile? {
    return null
  }

  /**
   * Lookups and listings always come back empty, matching processChildren.
   */
  override fun getSubdirectories(): Array<PsiDirectory> {
    return arrayOf()
  }

  override fun getFiles(): Array<PsiFile> {
    return arrayOf()
  }

  override fun getFiles(scope: GlobalSearchScope): Array<PsiFile> {
    return arrayOf()
  }

  override fun createFile(name: String): Nothing {
    TODO("not implemented")
  }

  override fun checkCreateFile(name: String): Nothing {
    TODO("not implemented")
  }

  override fun createSubdirectory(name: String): Nothing {
    TODO("not implemented")
  }

  override fun checkCreateSubdirectory(name: String): Nothing {
    TODO("not implemented")
  }

  override fun copyFileFrom(newName: String, originalFile: PsiFile): Nothing {
    TODO("not implemented")
  }

  override fun checkSetName(name: String?): Nothing {
    TODO("not implemented")
  }

  /**
   * Returns true without visiting anything, since there are no children; true tells the caller
   * that processing was not stopped.
   */
  override fun processChildren(processor: PsiElementProcessor<in PsiFileSystemItem>): Boolean {
    return true
  }
}
