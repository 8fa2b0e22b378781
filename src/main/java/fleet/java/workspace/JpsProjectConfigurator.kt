/*
 * Recognises IntelliJ-style projects by their `.idea/modules.xml` file and keeps Java runtimes
 * current for each project root it serves. discoverProjectDirectories turns the matched files into
 * candidate directories, removes duplicates, passes them through rootDirectories and keeps only
 * those that JpsUtil reports as having Java modules with non-empty source roots. serveProjectRoot
 * then reads runtimes from settings and detects runtimes side by side for the given root.
 */
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.api.parent
import fleet.api.rootDirectories
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.fsService
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.waitForNotNull
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Marks an entity type whose implementation, schema and registrar are generated. */
annotation class GeneratedEntity

val JPS_PROJECT_CONFIGURATOR_ID = ConfiguratorId("intellij")

@GeneratedEntity
interface JpsProjectConfigurator: ProjectConfiguratorEntity {
  override val projectFilePatterns: List<Pattern>
    get() = listOfNotNull(Pattern(".idea", "modules.xml"))
  override val label: String
    get() = "intellij"
  override val id: ConfiguratorId
    get() = JPS_PROJECT_CONFIGURATOR_ID

  override suspend fun discoverProjectDirectories(matches: Set<FileAddress>, root: SharedWorkspaceRootEntity): List<FileAddress> {
    // A match is `.idea/modules.xml`, so the project directory is two levels up.
    val grandparents = matches.mapNotNull { match -> match.parent()?.parent() }

    // The set removes duplicates when several matches resolve to the same directory; matches with
    // fewer than two ancestors were already dropped by mapNotNull.
    return grandparents
      .toSet()
      .rootDirectories()
      .filter { immediateDir ->
        val fsService = waitForNotNull { fsService(immediateDir) }
        JpsUtil.hasJavaModulesWithNonEmptySourceRoots(immediateDir.path, fsService)
      }
      .toList()
  }

  override suspend fun serveProjectRoot(
    projectRootEntity: SharedProjectRootEntity
  ) {
    // coroutineScope returns only after both launched jobs finish, and a failure in one cancels
    // the other.
    coroutineScope {
      launch {
        updateJavaRuntimesFromSettings(projectRootEntity)
      }
      launch {
        detectJavaRuntimes(projectRootEntity, id)
      }
    }
  }
}

fun ContributionScope.createSingleton() {
  new(JpsProjectConfigurator::class) {}
}
