// Stand-in for React Native's ReactApplication: the application hands the host its ReactNativeHost.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}
