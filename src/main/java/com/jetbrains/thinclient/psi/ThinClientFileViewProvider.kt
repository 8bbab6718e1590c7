/*
 * Gives a thin client virtual file a single-root PSI view, with events enabled and
 * ThinClientLanguage as the root language.
 */
package com.jetbrains.thinclient.psi

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SingleRootFileViewProvider
import com.jetbrains.thinclient.fs.ThinClientLanguage

class ThinClientFileViewProvider(manager: PsiManager, virtualFile: VirtualFile) : SingleRootFileViewProvider(manager, virtualFile, true, ThinClientLanguage) {
  /**
   * The file and file type passed in are ignored; the root is always made for ThinClientLanguage.
   */
  override fun createFile(project: Project, file: VirtualFile, fileType: FileType): PsiFile? {
    return createFile(ThinClientLanguage)
  }
}
