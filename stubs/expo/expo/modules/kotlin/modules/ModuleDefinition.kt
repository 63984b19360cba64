// Stand-in for Expo's module definition DSL: Name and AsyncFunction with 0, 1 and 2 parameters.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.AsyncFunction

class ModuleDefinitionData(val name: String, val functions: Map<String, AsyncFunction>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = linkedMapOf<String, AsyncFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun add(name: String, ownsPromise: Boolean, body: (List<Any?>) -> Any?): AsyncFunction =
    AsyncFunction(ownsPromise, body).also { functions[name] = it }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?): AsyncFunction =
    add(name, false) { body() }

  /**
   * Arguments are cast rather than converted as Expo's type converters do, so a Double given to an
   * Int parameter rejects here.
   */
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R): AsyncFunction =
    add(name, P0::class == Promise::class) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R): AsyncFunction =
    add(name, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
