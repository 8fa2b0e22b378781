// Stand-in for part of the Fleet host: the runtimes each provider offers a project root, and its chosen runtime.
package fleet.toolchain.common.api

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toToolchainDescriptor
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class ToolchainProviderId(val id: String)

class SharedRuntimeEntity : HostEntity() {
  lateinit var projectRootUid: UID
  lateinit var provider: ToolchainProviderId
  lateinit var kind: String
  var runtimes: List<ToolchainDescription> = emptyList()

  companion object {
    @JvmField
    val KindIndexAttr = Attribute(SharedRuntimeEntity::class) { it.projectRootUid to it.kind }
  }
}

/** The runtime in the [subsystem] meta of the project root at [projectDir]: the user's choice first. */
fun queryProjectRootRuntimeDescriptor(projectDir: FileAddress?, provider: String, subsystem: String): ToolchainDescription? {
  val projectRoot = byEntityType<SharedProjectRootEntity>().firstOrNull { it.fileAddress == projectDir } ?: return null
  val meta = lookupSharedProjectRootMeta(projectRoot, subsystem) ?: return null
  return (meta.overriddenValue ?: meta.baseValue)?.toToolchainDescriptor()
}

