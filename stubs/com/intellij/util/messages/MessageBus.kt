// Stand-in for the host platform, not the real one.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  /**
   * Subscriptions here never end, unlike the platform, which subscribes through connections that
   * can be disposed.
   */
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { subscribers.add(topic to handler) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      subscribers.filter { it.first === topic }.forEach { method.invoke(it.second, *(args ?: emptyArray())) }
      null
    })
}
