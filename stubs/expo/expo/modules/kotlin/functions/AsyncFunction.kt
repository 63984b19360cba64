// Stand-in for Expo's AsyncFunction: a JS-callable function of a module. A body whose last
// parameter is a Promise settles it itself; otherwise its result resolves and a throw rejects.
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise

class AsyncFunction(
  private val ownsPromise: Boolean,
  private val body: (List<Any?>) -> Any?,
) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues): AsyncFunction = apply { this.queue = queue }

  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        if (ownsPromise) body(args + promise) else promise.resolve(body(args).takeUnless { it is Unit })
      } catch (error: Throwable) {
        promise.reject("ERR_UNEXPECTED", error.message, error)
      }
    }
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
  }
}
