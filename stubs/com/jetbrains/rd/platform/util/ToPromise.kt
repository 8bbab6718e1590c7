// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.concurrency.Promise

fun <T> IRdTask<T>.toPromise(lifetime: Lifetime = Lifetime.Eternal): Promise<T> {
  val future = toFuture()
  lifetime.onTermination { future.cancel(false) }
  return Promise(future)
}
