/*
 * Static helpers callable from Java: one builds a two-element immutable set, and closeResource
 * picks a cleanup by runtime type (close, shutdown-and-wait or recycle) and throws
 * IllegalArgumentException for anything else.
 */
package androidx.activity

import android.content.res.TypedArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object Backports {
  @JvmStatic
  fun setOf(element1: Any, element2: Any) =
    java.util.Set.of<Any>(element1, element2)

  @JvmStatic
  fun closeResource(resource: Any?) {
    // Branch order matters: an object that is AutoCloseable is closed, even if it is also an
    // ExecutorService or TypedArray.
    when (resource) {
      is AutoCloseable -> resource.close()
      is ExecutorService -> shutdownAndAwait(resource)
      is TypedArray -> resource.recycle()

      else -> throwUnsupported(resource)
    }
  }

  @JvmStatic
  fun shutdownAndAwait(executor: ExecutorService) {
    if (executor === ForkJoinPool.commonPool()) return
    if (executor.isTerminated) return

    executor.shutdown()

    var interrupted = false

    while (true) {
      try {
        // Waits until termination; the first interrupt triggers shutdownNow, later interrupts are
        // swallowed, and the thread's interrupt flag is restored afterwards.
        if (executor.awaitTermination(1, TimeUnit.DAYS)) break
      } catch (_: InterruptedException) {
        if (!interrupted) {
          executor.shutdownNow()
          interrupted = true
        }
      }
    }

    if (interrupted) {
      Thread
        .currentThread()
        .interrupt()
    }
  }

  @JvmStatic
  fun throwUnsupported(obj: Any?): Unit = throw IllegalArgumentException()
}
