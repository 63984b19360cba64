// The start command's driver (README): plays the JS app. It reads the input file named on the
// command line, makes each of its "calls" through JsSide and prints one line per settled promise,
// then destroys the activity. Object and array arguments are passed as JSON text, as the JS app
// passes its payloads; numbers as Double.
package host

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Driver {
  @Test
  fun run() {
    val input = JSONObject(File(System.getProperty("input")).readText())
    JsSide(input).use { js ->
      val calls = input.optJSONArray("calls") ?: JSONArray()
      for (index in 0 until calls.length()) {
        val call = calls.getJSONObject(index)
        val args = call.optJSONArray("args") ?: JSONArray()
        val values = Array(args.length()) { args.get(it).let { arg -> if (arg is Number) arg.toDouble() else arg.toString() } }
        val promise = js.call(call.getString("module"), call.getString("method"), *values)
        println("${call.getString("module")}.${call.getString("method")} -> $promise")
      }
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("input", args[0])
      val result = JUnitCore.runClasses(Driver::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
