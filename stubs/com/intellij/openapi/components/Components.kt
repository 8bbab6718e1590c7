// Stand-in for the host platform, not the real one.
package com.intellij.openapi.components

import com.intellij.openapi.extensions.PluginDescriptors

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T> getService(serviceClass: Class<T>): T?
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

fun serviceNotFoundError(componentManager: ComponentManager, serviceClass: Class<*>): RuntimeException =
  RuntimeException("Cannot find service ${serviceClass.name} in $componentManager")

/**
 * Services are created on first request: those registered under [serviceTag] in plugin.xml (with a client
 * attribute for session services), else classes annotated @Service at [level]. A constructor takes the
 * owner or nothing.
 */
open class ComponentManagerImpl(private val serviceTag: String, private val level: Service.Level?) : ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  override fun <T> getService(serviceClass: Class<T>): T? = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val bean = PluginDescriptors.beans("com.intellij.$serviceTag").firstOrNull {
      (it["client"] != null) == (level == null) && (it["serviceInterface"] ?: it["serviceImplementation"]) == serviceClass.name
    }
    val implementation = bean?.let { Class.forName(it["serviceImplementation"]) }
                         ?: serviceClass.takeIf { level != null && serviceClass.getAnnotation(Service::class.java)?.value?.contains(level) == true }
                         ?: return null
    val constructor = implementation.declaredConstructors.filter { !it.isSynthetic }.first {
      it.parameterCount == 0 || it.parameterCount == 1 && it.parameterTypes[0].isInstance(this)
    }
    constructor.isAccessible = true
    val service = if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
    services[serviceClass] = service
    serviceClass.cast(service)
  }
}
