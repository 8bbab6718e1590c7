// Stand-in for the host platform, not the real one.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.lang.LanguageParserDefinitions
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiElementProcessor
import java.util.concurrent.ConcurrentHashMap

/**
 * Unlike the platform's PsiElement, whose methods each implementation must supply, this stub gives
 * defaults: no parent, file, text or children, always valid, and a project taken from the
 * containing file or an error.
 */
interface PsiElement {
  fun getProject(): Project = getContainingFile()?.getProject() ?: error("$this has no project")
  fun getParent(): PsiElement? = null
  fun getContainingFile(): PsiFile? = null
  fun isValid(): Boolean = true
  fun getText(): String? = null
  fun getChildren(): Array<PsiElement> = emptyArray()
}

interface PsiFile : PsiElement {
  fun getFileType(): FileType
}

interface PsiFileSystemItem : PsiElement {
  fun getName(): String
  fun isDirectory(): Boolean
  fun getVirtualFile(): VirtualFile?
  fun processChildren(processor: PsiElementProcessor<in PsiFileSystemItem>): Boolean
  fun checkSetName(name: String?)
}

interface PsiDirectory : PsiFileSystemItem {
  override fun getVirtualFile(): VirtualFile
  fun getParentDirectory(): PsiDirectory?
  fun findSubdirectory(name: String): PsiDirectory?
  fun findFile(name: String): PsiFile?
  fun getSubdirectories(): Array<PsiDirectory>
  fun getFiles(): Array<PsiFile>
  fun getFiles(scope: GlobalSearchScope): Array<PsiFile>
  fun createFile(name: String): PsiFile
  fun checkCreateFile(name: String)
  fun createSubdirectory(name: String): PsiDirectory
  fun checkCreateSubdirectory(name: String)
  fun copyFileFrom(newName: String, originalFile: PsiFile): PsiFile
}

open class PsiElementVisitor {
  open fun visitFile(file: PsiFile) {}
}

interface FileViewProvider {
  fun getManager(): PsiManager
  fun getVirtualFile(): VirtualFile
  fun getContents(): CharSequence
  fun getPsi(target: Language): PsiFile?
}

interface FileViewProviderFactory {
  fun createFileViewProvider(file: VirtualFile, language: Language, manager: PsiManager, eventSystemEnabled: Boolean): FileViewProvider
}

open class SingleRootFileViewProvider(private val manager: PsiManager, private val virtualFile: VirtualFile,
                                      @Suppress("UNUSED_PARAMETER") eventSystemEnabled: Boolean, private val language: Language) : FileViewProvider {
  private val psi by lazy { FileTypeRegistry.getFileTypeByFile(virtualFile)?.let { createFile(manager.project, virtualFile, it) } }

  open fun createFile(project: Project, file: VirtualFile, fileType: FileType): PsiFile? = createFile(language)

  protected fun createFile(lang: Language): PsiFile? = LanguageParserDefinitions.forLanguage(lang)?.createFile(this)

  override fun getManager() = manager
  override fun getVirtualFile() = virtualFile
  /**
   * Always decodes the raw file bytes as UTF-8, whereas the platform's provider reads the text
   * through the document or the file's own charset.
   */
  override fun getContents(): CharSequence = String(virtualFile.contentsToByteArray(), Charsets.UTF_8)
  override fun getPsi(target: Language): PsiFile? = if (target == language) psi else null
}

@Service(Service.Level.PROJECT)
class PsiManager(val project: Project) {
  private val viewProviders = ConcurrentHashMap<VirtualFile, FileViewProvider>()

  fun findFile(file: VirtualFile): PsiFile? {
    val fileType = FileTypeRegistry.getFileTypeByFile(file) ?: return null
    val viewProvider = viewProviders.computeIfAbsent(file) {
      val factory = PluginDescriptors.extension("com.intellij.fileType.fileViewProviderFactory", "filetype",
                                                FileTypeRegistry.fileTypeBean()?.get("name")) as FileViewProviderFactory?
      factory?.createFileViewProvider(file, fileType.language, this, true) ?: SingleRootFileViewProvider(this, file, true, fileType.language)
    }
    return viewProvider.getPsi(fileType.language)
  }

  companion object {
    fun getInstance(project: Project): PsiManager = project.service()
  }
}
