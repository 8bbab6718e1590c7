// Stand-in for the host platform, not the real one.
package com.intellij.util.containers

import java.lang.ref.ReferenceQueue
import java.lang.ref.SoftReference
import java.util.AbstractMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object CollectionFactory {
  fun <K : Any, V : Any> createConcurrentSoftValueMap(onEvicted: (ConcurrentMap<K, V>, V?, K) -> Unit = { _, _, _ -> }): ConcurrentMap<K, V> =
    ConcurrentSoftValueMap(onEvicted)
}

/** Values are held softly; an entry whose value the collector cleared is dropped and reported to [onEvicted]. */
private class ConcurrentSoftValueMap<K : Any, V : Any>(private val onEvicted: (ConcurrentMap<K, V>, V?, K) -> Unit)
  : AbstractMap<K, V>(), ConcurrentMap<K, V> {
  private class Value<K, V>(val key: K, value: V, queue: ReferenceQueue<V>) : SoftReference<V>(value, queue)

  private val queue = ReferenceQueue<V>()
  private val map = ConcurrentHashMap<K, Value<K, V>>()

  private fun processQueue() {
    while (true) {
      @Suppress("UNCHECKED_CAST")
      val cleared = queue.poll() as Value<K, V>? ?: return
      if (map.remove(cleared.key, cleared)) onEvicted(this, null, cleared.key)
    }
  }

  override fun get(key: K): V? = processQueue().let { map[key]?.get() }

  override fun put(key: K, value: V): V? = processQueue().let { map.put(key, Value(key, value, queue))?.get() }

  override fun putIfAbsent(key: K, value: V): V? {
    processQueue()
    while (true) {
      val old = map.putIfAbsent(key, Value(key, value, queue)) ?: return null
      old.get()?.let { return it }
      map.remove(key, old)
    }
  }

  override fun remove(key: K): V? = processQueue().let { map.remove(key)?.get() }

  override fun remove(key: K, value: V): Boolean = map[key]?.takeIf { it.get() == value }?.let { map.remove(key, it) } ?: false

  override fun replace(key: K, oldValue: V, newValue: V): Boolean =
    map[key]?.takeIf { it.get() == oldValue }?.let { map.replace(key, it, Value(key, newValue, queue)) } ?: false

  override fun replace(key: K, value: V): V? = map.replace(key, Value(key, value, queue))?.get()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    get() = processQueue().let {
      map.mapNotNullTo(LinkedHashSet()) { (key, ref) -> ref.get()?.let { AbstractMap.SimpleEntry(key, it) } }
    }
}
