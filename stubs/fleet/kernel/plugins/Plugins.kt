// Stand-in for part of the Fleet host: loading a plug-in, its contributions and its coroutine scope.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)

  interface Key<T>
}

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

@Target(AnnotationTarget.CLASS)
annotation class ContributionPoint

/** What a plug-in's `load` contributes: entities created in the store. */
class ContributionScope {
  fun <T : Any> new(entityType: KClass<T>, init: T.() -> Unit = {}): T = Db.change { this.new(entityType, init) }
}

object Plugins {
  /** The host's own scope: workers and served project roots run here. */
  val hostScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val scopes = ConcurrentHashMap<Plugin.Key<*>, PluginScope>()

  fun load(plugin: Plugin<*>): PluginScope {
    val pluginScope = PluginScope(CoroutineScope(SupervisorJob() + Dispatchers.Default))
    scopes[plugin.key] = pluginScope
    with(plugin) { ContributionScope().load(pluginScope) }
    return pluginScope
  }

  fun scopeOf(key: Plugin.Key<*>): PluginScope = scopes[key] ?: error("Plug-in $key is not loaded")
}

fun findPluginScope(key: Plugin.Key<*>): PluginScope = Plugins.scopeOf(key)

fun ChangeScope.worker(body: suspend CoroutineScope.() -> Unit): Job = Plugins.hostScope.launch { body() }
