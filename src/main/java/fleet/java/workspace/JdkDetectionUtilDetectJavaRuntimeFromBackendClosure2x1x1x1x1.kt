/*
 * Asks the JDK finder service for the runtimes found under the project root's file address. It
 * picks the greatest one under JavaRuntimeComparator as the default, then passes both that default
 * and the full list to updateDetectedJavaRuntimes.
 */
package fleet.java.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.java.common.FleetJdkFinderService
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.CoroutineScope

internal class JdkDetectionUtilDetectJavaRuntimeFromBackendClosure2x1x1x1x1(
  private val fleetJdkFinder: FleetJdkFinderService,
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
  private val providerId: ToolchainProviderId,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val runtimesDetectedByBackend: List<ToolchainDescription> = fleetJdkFinder.detectJdkPaths(projectRootEntity.fileAddress)
    // Null when the backend reports no runtimes, in which case the empty list is still passed on.
    val defaultJavaRuntime = runtimesDetectedByBackend.maxWithOrNull(JavaRuntimeComparator())
    updateDetectedJavaRuntimes(projectRootEntity, configuratorId, providerId, defaultJavaRuntime, runtimesDetectedByBackend, false)
  }
}
