// Stand-in for the host platform, not the real one.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.future.asDeferred

class Promise<T>(val future: CompletableFuture<T>) {
  fun <R> then(handler: (T) -> R): Promise<R> = Promise(future.thenApply(handler))

  fun onProcessed(handler: (T?) -> Unit): Promise<T> = apply { future.whenComplete { value, _ -> handler(value) } }

  fun blockingGet(timeout: Int): T? = future.get(timeout.toLong(), TimeUnit.MILLISECONDS)
}

fun <T> resolvedPromise(value: T): Promise<T> = Promise(CompletableFuture.completedFuture(value))

fun <T> Promise<T>.asDeferred(): Deferred<T> = future.asDeferred()
