// Stand-in for the protocol library and its models, not the real ones.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

interface IScheduler {
  val isActive: Boolean
  fun queue(action: () -> Unit)
}

class SingleThreadScheduler(name: String) : IScheduler {
  @Volatile
  private var thread: Thread? = null
  private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true; thread = this } }
  override val isActive: Boolean get() = Thread.currentThread() === thread
  override fun queue(action: () -> Unit) { executor.execute(action) }
}

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

/** Both sides advise the same signal; fire calls every live handler on the caller's thread. */
class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
    advise(lifetime) { value -> scheduler.queue { if (lifetime.isAlive) handler(value) } }
}

class Property<T>(initial: T) : ISource<T> {
  private val changes = Signal<T>()
  @Volatile
  var value: T = initial
    set(newValue) { synchronized(this) { field = newValue }; changes.fire(newValue) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val current = synchronized(this) { changes.advise(lifetime, handler); value }
    if (lifetime.isAlive) handler(current)
  }
}

fun <T : Any> ISource<T?>.adviseOnce(lifetime: Lifetime, handler: (T) -> Unit) {
  val once = lifetime.createNested()
  advise(once) { if (it != null && once.isAlive) { once.terminate(); handler(it) } }
}

/** A map whose entries each live until removed or replaced: a view gets the entry's lifetime. */
class ViewableMap<K : Any, V : Any> {
  private val entries = LinkedHashMap<K, Pair<V, LifetimeDefinition>>()
  private val views = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, K, V) -> Unit>>()

  /**
   * Each set ends the old entry's lifetime and shows the entry to every view again, even for an
   * equal value, whereas rd's ViewableMap does nothing when the value is unchanged.
   */
  operator fun set(key: K, value: V) {
    val entry = value to LifetimeDefinition()
    synchronized(entries) { entries.put(key, entry) }?.second?.terminate()
    views.forEach { (lifetime, handler) -> if (lifetime.isAlive) handler(entry.second, key, value) }
  }

  fun remove(key: K) { synchronized(entries) { entries.remove(key) }?.second?.terminate() }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    views.add(lifetime to handler)
    lifetime.onTermination { views.removeIf { it.second === handler } }
    synchronized(entries) { entries.toList() }.forEach { (key, entry) -> handler(entry.second, key, entry.first) }
  }
}
