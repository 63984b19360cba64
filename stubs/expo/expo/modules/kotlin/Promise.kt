// Stand-in for Expo's Promise: how an Expo function settles a JS call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
