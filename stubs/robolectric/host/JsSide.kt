// The JS side of the app, for the start command and the tests: launches MainActivity under
// Robolectric (MainApplication comes from the manifest) with the input's USB printers, permission
// dialog and print-dialog printer, calls module functions as the JS app would, and waits for each
// promise while the main looper idles with Robolectric's clock moving with real time.
package host

import android.os.Looper
import com.calrodor.patternmobile.MainActivity
import com.facebook.react.bridge.Promise
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class JsSide(input: JSONObject) : AutoCloseable {
  private val controller = Robolectric.buildActivity(MainActivity::class.java)

  init {
    UsbPrinters.plugIn(input)
    ShadowPrintSpooler.printer = input.optJSONObject("printer") ?: JSONObject()
    controller.setup()
  }

  val activity: MainActivity get() = controller.get()

  /** Calls a module function; the returned promise settles later. */
  fun start(module: String, method: String, vararg args: Any?): JsPromise =
    JsPromise().also { activity.reactActivityDelegate.callModule(module, method, args.toList(), it) }

  /** Calls a module function and waits, two minutes at most, until its promise settles. */
  fun call(module: String, method: String, vararg args: Any?): JsPromise = await(start(module, method, *args))

  fun await(promise: JsPromise): JsPromise {
    var last = System.nanoTime()
    val deadline = last + Duration.ofMinutes(2).toNanos()
    while (!promise.settled && last < deadline) {
      Thread.sleep(5)
      val now = System.nanoTime()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
      last = now
    }
    return promise
  }

  /** Destroys the activity, which tears the modules down. */
  override fun close() {
    controller.pause().stop().destroy()
  }
}

/** A JS promise: the first resolve or reject settles it. */
class JsPromise : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null, null)

  override fun reject(code: String, message: String?) = settle(null, code, message)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

  @Synchronized
  private fun settle(value: Any?, code: String?, message: String?) {
    if (settled) return
    this.value = value
    this.code = code
    this.message = message
    settled = true
  }

  override fun toString(): String = when {
    !settled -> "pending"
    code == null -> "resolved ${JSONObject.wrap(value)}"
    else -> "rejected $code: $message"
  }
}
