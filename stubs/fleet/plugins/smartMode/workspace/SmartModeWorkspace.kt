// Stand-in for part of the Fleet host: project configurators, and opening a folder as a workspace: each
// configurator's project files are found, the project directories it discovers become served project roots.
package fleet.plugins.smartMode.workspace

import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.LOCAL_HOST_ID
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProtocolPath
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.ProjectRootServiceEntity
import fleet.common.fs.SharedConfiguratorEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.localOs
import fleet.common.topology.ServiceProviderEntity
import fleet.java.common.FleetJdkFinderService
import fleet.java.common.JpsService
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

interface ProjectConfiguratorEntity : LegacyEntity {
  val projectFilePatterns: List<Pattern>
  val label: String
  val id: ConfiguratorId
  var sharedConfiguration: SharedConfiguratorEntity?

  suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress>

  suspend fun serveProjectRoot(projectRootEntity: SharedProjectRootEntity)
}

/** The project root settings that a configurator's worker keeps, as they are given. */
class ProjectRootSettingsWorkerEntity : HostEntity() {
  lateinit var label: String
  lateinit var keys: Set<String>
  lateinit var configuratorId: ConfiguratorId
}

fun ContributionScope.createProjectRootSettingsWorker(label: String, keys: Set<String>, configuratorId: ConfiguratorId) {
  new(ProjectRootSettingsWorkerEntity::class) {
    this.label = label
    this.keys = keys
    this.configuratorId = configuratorId
  }
}

fun localFileAddress(path: Path): FileAddress = FileAddress(LOCAL_HOST_ID, ProtocolPath.of(path.toAbsolutePath().toString(), localOs))

/** Opens [folder] as a workspace; returns the project roots found, each already being served. */
suspend fun openWorkspace(folder: Path): List<SharedProjectRootEntity> {
  val workspaceRoot = change { new(SharedWorkspaceRootEntity::class) { fileAddress = localFileAddress(folder) } }
  val files = withContext(Dispatchers.IO) { Files.walk(folder).use { it.asSequence().filter(Files::isRegularFile).toList() } }
  val projectRoots = ArrayList<SharedProjectRootEntity>()
  for (configurator in byEntityType<ProjectConfiguratorEntity>()) {
    val matches = files.filter { file -> configurator.projectFilePatterns.any { it.matches(file) } }.map(::localFileAddress).toSet()
    for (directory in configurator.discoverProjectDirectories(matches, workspaceRoot)) {
      val projectRoot = change {
        val provider = new(ServiceProviderEntity::class) {}
        new(FleetJdkFinderService::class) { this.provider = provider }
        new(JpsService::class) { this.provider = provider }
        val root = new(SharedProjectRootEntity::class) {
          fileAddress = directory
          id = ProjectRootId(directory.path.path)
          configuratorId = configurator.id
        }
        new(SharedProjectRootStatusEntity::class) {
          this.root = root
          status = ProjectRootStatus.Ready
          projectRootService = new(ProjectRootServiceEntity::class) { this.provider = provider }
        }
        root
      }
      Plugins.hostScope.launch { configurator.serveProjectRoot(projectRoot) }
      projectRoots += projectRoot
    }
  }
  return projectRoots
}
