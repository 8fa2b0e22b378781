// Stand-in for part of the Fleet host: debug sessions, started by the debug backends that are registered.
package fleet.common.debug

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.run.api.RunNodeEntity
import kotlinx.serialization.json.JsonElement

/** A debugger backend; it exists only while the workspace debugs. */
open class DebugBackendService : HostEntity() {
  open fun start(session: DebugSessionEntity) {}
}

class DebugSessionEntity : HostEntity() {
  lateinit var debuggerId: String
  lateinit var configuration: JsonElement
  var runNode: RunNodeEntity? = null
}

fun ChangeScope.createDebugSessionEntity(debuggerId: String, configuration: JsonElement, runNode: RunNodeEntity?): DebugSessionEntity {
  val session = new(DebugSessionEntity::class) {
    this.debuggerId = debuggerId
    this.configuration = configuration
    this.runNode = runNode
  }
  byEntityType<DebugBackendService>().forEach { it.start(session) }
  return session
}
