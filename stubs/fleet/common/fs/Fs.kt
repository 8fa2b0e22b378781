// Stand-in for part of the Fleet host: workspace and project root entities, and the services that reach their files.
package fleet.common.fs

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.document.DocumentEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.DurableEntity
import fleet.util.UID
import kotlinx.serialization.Serializable
import java.io.File
import java.nio.file.Path

@Serializable
data class ConfiguratorId(val id: String)

/** A file pattern: the last segments of a file's path, relative to the folder searched. */
class Pattern(vararg val segments: String) {
  fun matches(path: Path): Boolean =
    path.nameCount >= segments.size && segments.indices.all { i -> path.getName(path.nameCount - segments.size + i).toString() == segments[i] }
}

class SharedWorkspaceRootEntity : HostEntity() {
  lateinit var fileAddress: FileAddress
}

class SharedConfiguratorEntity : HostEntity()

class SharedProjectRootEntity : HostEntity(), DurableEntity {
  override val uid: UID = UID.random()
  lateinit var fileAddress: FileAddress
  lateinit var id: ProjectRootId
  lateinit var configuratorId: ConfiguratorId

  companion object {
    val IdAttr = Attribute(SharedProjectRootEntity::class) { it.id }
  }
}

class ProjectRootServiceEntity : HostEntity() {
  lateinit var provider: ServiceProviderEntity
}

class SharedProjectRootStatusEntity : HostEntity() {
  lateinit var root: SharedProjectRootEntity
  var status: ProjectRootStatus = ProjectRootStatus.Loading
  lateinit var projectRootService: ProjectRootServiceEntity
}

fun fsService(fileAddress: FileAddress): FsService? = Filesystem.lookup(fileAddress.hostId)?.fs

fun execService(fileAddress: FileAddress): ExecService? = Host.lookup(fileAddress.hostId)?.exec

/** Hands each file of a project root that matches [patterns] to [onDocument], once, as a document. */
fun ChangeScope.watchConfig(patterns: List<Pattern>, onDocument: ChangeScope.(DocumentEntity) -> Unit) {
  for (root in byEntityType<SharedProjectRootEntity>()) {
    val rootDir = File(root.fileAddress.path.path)
    for (file in rootDir.listFiles().orEmpty().filter { file -> patterns.any { it.matches(file.toPath()) } }) {
      val address = FileAddress(root.fileAddress.hostId, root.fileAddress.path.child(file.name))
      if (byEntityType<DocumentEntity>().none { it.fileAddress == address }) {
        onDocument(new(DocumentEntity::class) { fileAddress = address })
      }
    }
  }
}
