// Stand-in for Expo's module definition DSL (see README.md): it records each function by name,
// taking its arguments from a list as JavaScript passes them.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val asyncFunctions: Map<String, suspend (List<Any?>) -> Any?>,
  val onDestroy: List<() -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  internal val asyncFunctions = LinkedHashMap<String, suspend (List<Any?>) -> Any?>()
  private val onDestroy = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // Picks `Function("name") { ... }` without a type argument, which would else match both others.
  @JvmName("FunctionWithoutArguments")
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    // In this stub, the argument is cast without conversion and without a count check, unlike
    // Expo, which converts each JavaScript value to the declared type and rejects a wrong number
    // of arguments.
    functions[name] = { arguments -> body(arguments[0] as P0) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    asyncFunctions[name] = { body() }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  internal fun build() = ModuleDefinitionData(name, functions, asyncFunctions, onDestroy)
}

class AsyncFunctionBuilder(private val builder: ModuleDefinitionBuilder, private val name: String) {
  infix fun <R, P0, P1, P2, P3, P4> Coroutine(body: suspend (P0, P1, P2, P3, P4) -> R) {
    builder.asyncFunctions[name] = { arguments ->
      body(arguments[0] as P0, arguments[1] as P1, arguments[2] as P2, arguments[3] as P3, arguments[4] as P4)
    }
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
