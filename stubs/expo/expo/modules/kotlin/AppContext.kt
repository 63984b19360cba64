// Stand-in for Expo's AppContext: what an Expo module reads of its host.
package expo.modules.kotlin

import android.app.Activity

class AppContext {
  var currentActivity: Activity? = null
}
