// Stand-in for the Expo modules runtime (the host that loads the modules; it can't run here):
// the definition DSL. The host runs OnCreate/OnDestroy and calls a function by its JavaScript
// name with arguments already of the Kotlin types its lambda declares.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
  var name: String = ""
  internal val functions = mutableMapOf<String, (Array<out Any?>) -> Any?>()
  internal var onCreate: () -> Unit = {}
  internal var onDestroy: () -> Unit = {}

  fun create() = onCreate()

  fun destroy() = onDestroy()

  /** Calls the function that JavaScript knows as [name]; a function that returns nothing gives null. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = functions[name] ?: throw IllegalArgumentException("$this has no function '$name'")
    return function(args).takeUnless { it == Unit }
  }

  override fun toString() = "module '$name'"
}

class ModuleDefinitionBuilder {
  internal val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy = body
  }

  fun Function(name: String, body: () -> Any?) = define(name, 0) { body() }

  /**
   * These casts are unchecked, so a wrongly typed argument only fails where the body first uses
   * it. Expo converts and checks each argument before the call.
   */
  fun <P0, R> Function(name: String, body: (P0) -> R) = define(name, 1) { body(it[0] as P0) }

  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) =
    define(name, 2) { body(it[0] as P0, it[1] as P1) }

  fun <P0, P1, P2, R> Function(name: String, body: (P0, P1, P2) -> R) =
    define(name, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <P0, P1, P2, P3, R> Function(name: String, body: (P0, P1, P2, P3) -> R) =
    define(name, 4) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun <P0, P1, P2, P3, P4, R> Function(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    define(name, 5) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  // The stand-in resolves an async function's promise as soon as its body returns.
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0, R> AsyncFunction(name: String, body: (P0) -> R) = Function(name, body)

  fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) = Function(name, body)

  fun <P0, P1, P2, R> AsyncFunction(name: String, body: (P0, P1, P2) -> R) = Function(name, body)

  fun <P0, P1, P2, P3, R> AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) = Function(name, body)

  fun <P0, P1, P2, P3, P4, R> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) =
    Function(name, body)

  private fun define(name: String, arity: Int, invoke: (Array<out Any?>) -> Any?) {
    // Exactly arity arguments are required here. Expo also accepts calls that leave out trailing
    // optional arguments.
    data.functions[name] = { args ->
      require(args.size == arity) { "'$name' takes $arity arguments, got ${args.size}" }
      invoke(args)
    }
  }
}
