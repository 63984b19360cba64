// Stand-in for Expo's ReactActivityDelegateWrapper: runs the wrapped React Native delegate, then
// creates the Expo modules that autolinking would register (each expo-module.config.json on the
// class path) with this activity as their current activity, and routes JS calls to them.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Promise
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  private val appContext = AppContext()
  private val modules = linkedMapOf<String, ModuleDefinitionData>()

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    appContext.currentActivity = activity
    // Modules come from expo-module.config.json read at run time, where Expo itself links them
    // from a package list generated at build time.
    val configs = javaClass.classLoader!!.getResources("expo-module.config.json")
    for (config in configs) {
      val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
      for (index in 0 until names.length()) {
        val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = definition
      }
    }
  }

  override fun onDestroy() {
    appContext.currentActivity = null
    delegate.onDestroy()
  }

  /**
   * React Native's delegate has no hasModule or callModule; here they stand in for the JS bridge.
   */
  override fun hasModule(name: String): Boolean = name in modules || delegate.hasModule(name)

  override fun callModule(name: String, method: String, args: List<Any?>, promise: Promise) {
    val function = modules[name]?.functions?.get(method)
      ?: return delegate.callModule(name, method, args, promise)
    function.call(args, object : expo.modules.kotlin.Promise {
      override fun resolve(value: Any?) = promise.resolve(value)
      override fun reject(code: String, message: String?, cause: Throwable?) = promise.reject(code, message, cause)
    })
  }
}
