/*
 * Detects the Java runtime for a project root. It gets the file system and exec services for the
 * root's directory through waitForNotNull, then asks findJavaRuntimeFromEnv for a runtime. A hit
 * is recorded through updateDetectedJavaRuntimes. A miss writes a default runtime into the Java
 * home meta, but only when the shared java.home meta has no base value.
 */
package fleet.java.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.toolchain.common.api.ToolchainProviderId
import kotlinx.coroutines.CoroutineScope

class JavaRuntimeDetectionTask(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val projectDirectory = projectRootEntity.fileAddress
    val projectFsService = waitForNotNull(JdkDetectionUtilDetectJavaRuntimeFromEnvironmentFsServiceClosure2x1(projectDirectory))
    val execService = waitForNotNull(ExecServiceLookup(projectDirectory))
    val envJavaHomeDescription = findJavaRuntimeFromEnv(projectFsService, execService)
    if (envJavaHomeDescription != null) {
      // Register the runtime found via the environment's JAVA_HOME
      updateDetectedJavaRuntimes(projectRootEntity,
                                 configuratorId,
                                 ToolchainProviderId("env.JAVA_HOME"),
                                 envJavaHomeDescription,
                                 listOf(envJavaHomeDescription),
                                 false)
    }
    else {
      val projectJavaHomeMeta = lookupSharedProjectRootMeta(projectRootEntity, "java.home")
      // A missing meta and a meta with a null base value both take the default path; a non-null
      // base value is left as it is and nothing is written.
      if (projectJavaHomeMeta?.baseValue == null) {
        val runtimeDescription = projectRootEntity.chooseDefaultJavaRuntimeForProject()
        change(JavaHomeMetaUpdate(projectRootEntity, configuratorId, runtimeDescription))
      }
    }
  }
}
