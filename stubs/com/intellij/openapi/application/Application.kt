// Stand-in for the host platform, not the real one.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.util.messages.MessageBus
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

interface Application : ComponentManager {
  val messageBus: MessageBus
}

class ApplicationImpl : ComponentManagerImpl("applicationService", Service.Level.APP), Application {
  override val messageBus = MessageBus()

  companion object {
    fun boot(): Application {
      PluginDescriptors.load()
      return ApplicationImpl().also { ApplicationManager.application = it }
    }
  }
}

object ApplicationManager {
  @Volatile
  internal var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: error("application is not started")
}

/** The editor thread is the Swing event thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

class ModalityState private constructor() {
  companion object {
    /**
     * Builds a new instance per call, unlike the platform, which returns one shared state.
     */
    fun any(): ModalityState = ModalityState()
  }
}

/** The stand-in shows no modal dialogs, so every modality state runs at once. */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
