// Stand-in for Expo's module host (see README.md): it creates the modules that
// expo-module.config.json names, and calls their functions by name as JavaScript would.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.future.future
import org.json.JSONObject

class AppContext(val reactContext: Context?) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val definitions = LinkedHashMap<String, ModuleDefinitionData>()
  val modules = LinkedHashMap<String, Module>()

  init {
    val config = JSONObject(javaClass.getResource("/expo-module.config.json")!!.readText())
    val names = config.getJSONObject("android").getJSONArray("modules")
    for (index in 0 until names.length()) {
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definitions[definition.name] = definition
      modules[definition.name] = module
    }
  }

  /** A sync function returns its value; an async one returns a CompletableFuture, as a promise. */
  fun call(module: String, function: String, arguments: List<Any?>): Any? {
    val definition = requireNotNull(definitions[module]) { "No module $module" }
    definition.functions[function]?.let { return it(arguments) }
    val body = requireNotNull(definition.asyncFunctions[function]) { "No function $module.$function" }
    return scope.future { body(arguments) }
  }

  fun onDestroy() {
    definitions.values.forEach { it.onDestroy.forEach { handler -> handler() } }
  }
}
