// Stand-in for React Native's DefaultNewArchitectureEntryPoint: nothing loads the New Architecture
// here, so Fabric stays off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
