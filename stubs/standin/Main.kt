// Stand-in for the host platform's start of the plug-in, not the real one.
package standin

import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rdclient.client.FrontendAppSession
import com.jetbrains.thinclient.fs.ThinClientVirtualFileManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

class StandIn(val backend: Backend, val session: FrontendAppSession, val project: Project)

/** Boots the application, starts the backend on [folder], and opens the frontend session and a project on it. */
fun start(folder: Path): StandIn {
  ApplicationImpl.boot()
  val protocol = IProtocol()
  val backend = Backend(folder, protocol)
  val session = FrontendAppSession.open(protocol)
  return StandIn(backend, session, session.openProject(folder.fileName.toString()))
}

/** Arguments: a folder, then paths in it; prints the text of each path's PSI file. */
fun main(args: Array<String>) {
  val standIn = start(Path.of(args[0]).toAbsolutePath())
  for (path in args.drop(1)) {
    val file = runBlocking { ThinClientVirtualFileManager.getInstance().findFileAsync(path, false) } ?: continue
    println(PsiManager.getInstance(standIn.project).findFile(file)?.getText())
  }
  standIn.session.close()
}
