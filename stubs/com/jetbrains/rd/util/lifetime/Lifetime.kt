// Stand-in for the protocol library and its models, not the real ones.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  @Volatile
  var isAlive: Boolean = true
    protected set
  protected val actions = ArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    if (this === Eternal) return
    synchronized(actions) { if (isAlive) { actions.add(action); return } }
    action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }
}

val Lifetime.isNotAlive: Boolean get() = !isAlive
