// Stand-in for the host platform, not the real one.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionBean(val name: String, private val attributes: Map<String, String>) {
  operator fun get(key: String): String? = attributes[key]

  val instance: Any by lazy {
    val implementation = Class.forName(this["implementation"] ?: this["implementationClass"] ?: this["serviceImplementation"])
    this["fieldName"]?.let { implementation.getField(it).get(null) }
    ?: implementation.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
  }
}

object PluginDescriptors {
  @Volatile
  var beans: List<ExtensionBean> = emptyList()
    private set

  fun load() {
    // Reads only META-INF/plugin.xml resources; IntelliJ also reads descriptors pulled in by
    // xi:include and optional depends config files.
    beans = PluginDescriptors::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
      val sections = root.getElementsByTagName("extensions")
      (0 until sections.length).map { sections.item(it) as Element }.flatMap { section ->
        val children = section.childNodes
        (0 until children.length).mapNotNull { children.item(it) as? Element }.map { element ->
          val attributes = (0 until element.attributes.length).associate { element.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
          ExtensionBean(section.getAttribute("defaultExtensionNs") + "." + element.tagName, attributes)
        }
      }
    }
  }

  fun beans(name: String): List<ExtensionBean> = beans.filter { it.name == name }

  /** The extension registered under [name] whose attribute [key] is [value]. */
  fun extension(name: String, key: String, value: String?): Any? = beans(name).firstOrNull { it[key] == value }?.instance
}

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = PluginDescriptors.beans(name).map { it.instance as T }
}

/** The class that this object's class gives as type argument [index] of the generic interface [rawInterface]. */
fun Any.typeArgumentOf(rawInterface: Class<*>, index: Int = 0): Class<*> =
  javaClass.genericInterfaces.filterIsInstance<java.lang.reflect.ParameterizedType>()
    .first { it.rawType == rawInterface }.actualTypeArguments[index] as Class<*>
