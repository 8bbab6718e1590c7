// Stand-in for the protocol library and its models, not the real ones.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.SingleThreadScheduler
import com.jetbrains.rd.util.reactive.adviseOnce
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

/** Frontend and backend share one instance of each model. */
class IProtocol {
  val scheduler: IScheduler = SingleThreadScheduler("Protocol background")
  private val models = ConcurrentHashMap<Class<*>, RdExtBase>()

  fun <T : RdExtBase> model(modelClass: Class<T>): T = modelClass.cast(models.computeIfAbsent(modelClass) {
    modelClass.getDeclaredConstructor().newInstance().also { it.protocol = this }
  })
}

open class RdExtBase {
  @Volatile
  var protocol: IProtocol? = null
}

val RdExtBase.protocolOrThrow: IProtocol get() = protocol ?: error("model is not bound to a protocol")

sealed class RdTaskResult<out T> {
  class Success<T>(val value: T) : RdTaskResult<T>()
  class Fault(val error: Throwable) : RdTaskResult<Nothing>()
  object Cancelled : RdTaskResult<Nothing>()

  fun unwrap(): T = when (this) {
    is Success -> value
    is Fault -> throw error
    Cancelled -> throw java.util.concurrent.CancellationException("task is cancelled")
  }
}

class IRdTask<T> {
  val result: Property<RdTaskResult<T>?> = Property(null)

  fun toFuture(): CompletableFuture<T> = CompletableFuture<T>().also { future ->
    result.adviseOnce(Lifetime.Eternal) {
      when (it) {
        is RdTaskResult.Success -> future.complete(it.value)
        is RdTaskResult.Fault -> future.completeExceptionally(it.error)
        RdTaskResult.Cancelled -> future.cancel(false)
      }
    }
  }
}

class RdCall<Req, Res>(private val owner: RdExtBase) {
  @Volatile
  private var handler: ((Req) -> Res)? = null

  fun set(handler: (Req) -> Res) { this.handler = handler }

  /**
   * Runs the handler set on this same object, on the protocol's one scheduler thread, where rd
   * sends the request to the other side of the protocol; a thrown exception becomes a Fault, and
   * ending the lifetime first gives Cancelled.
   */
  fun start(lifetime: Lifetime, request: Req, responseScheduler: IScheduler? = null): IRdTask<Res> {
    val task = IRdTask<Res>()
    val pending = lifetime.createNested()
    fun complete(result: RdTaskResult<Res>) {
      if (task.result.value == null) synchronized(task) { if (task.result.value == null) task.result.value = result }
      pending.terminate()
    }
    pending.onTermination { complete(RdTaskResult.Cancelled) }
    val scheduler = owner.protocolOrThrow.scheduler
    scheduler.queue {
      val result = try {
        RdTaskResult.Success((handler ?: error("no handler for the call")).invoke(request))
      } catch (e: Throwable) {
        RdTaskResult.Fault(e)
      }
      if (responseScheduler == null || responseScheduler === scheduler) complete(result) else responseScheduler.queue { complete(result) }
    }
    return task
  }

  fun start(request: Req): IRdTask<Res> = start(Lifetime.Eternal, request)

  suspend fun startSuspending(request: Req): Res = start(request).toFuture().await()
}
