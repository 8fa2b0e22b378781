/*
 * Runs two concurrent jobs for one project root: one runs a JDK finder body under withEntities
 * with a newly named toolchain provider id, and the other runs a runtime configuration problem
 * worker for java.home that is given that same id.
 */
package fleet.java.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.java.common.FleetJdkFinderService
import fleet.java.common.javaRuntimeSmartModeProblem
import fleet.java.protocol.javaRuntimeKind
import fleet.kernel.withEntities
import fleet.plugins.smartMode.common.emptyProblemData
import fleet.plugins.smartMode.common.withCategory
import fleet.plugins.smartMode.common.withTitle
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.workspace.api.runtimeConfigurationProblemWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a suspend function type, so an instance can be passed where a coroutine block taking
 * a CoroutineScope is expected.
 */
internal class JdkDetectionUtilDetectJavaRuntimeFromBackendClosure2x1(
  private val fleetJdkFinder: FleetJdkFinderService,
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Returns only after both launched jobs finish, because coroutineScope waits for its children;
   * an exception in one cancels the other.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    // Runs the backend detection and the "no JDK" problem reporting side by side
    coroutineScope {
      // The detector body and the worker's provider array both get this id, so both jobs name one
      // provider.
      val providerId = ToolchainProviderId("JDK backend detector")
      launch { withEntities(fleetJdkFinder, projectRootEntity, body = JdkDetectionUtilDetectJavaRuntimeFromBackendClosure2x1x1x1x1(fleetJdkFinder, projectRootEntity, configuratorId, providerId)) }
      launch {
        runtimeConfigurationProblemWorker(projectRootEntity,
                                          "java.home",
                                          javaRuntimeKind,
                                          javaRuntimeSmartModeProblem,
                                          arrayOf(providerId, javaRuntimeSettingsProviderId)) {
          emptyProblemData().withCategory("Java").withTitle("No JDK found")
        }
      }
    }
  }
}
