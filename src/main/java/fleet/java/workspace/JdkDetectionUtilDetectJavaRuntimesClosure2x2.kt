/*
 * Starts Java runtime detection for one project root and configurator in a scope the caller
 * supplies, running jenv, environment and backend detection as separate coroutines.
 */
package fleet.java.workspace

import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class JdkDetectionUtilDetectJavaRuntimesClosure2x2(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId
) : suspend (CoroutineScope) -> Job {
  // Runs the three detection sources concurrently; returns the last launched job.
  override suspend fun invoke(scope: CoroutineScope): Job {
    // Launch returns at once, so the three sources have no order among themselves.
    scope.launch {
      detectJenvJavaRuntime(projectRootEntity, configuratorId)
    }
    scope.launch {
      detectJavaRuntimeFromEnvironment(projectRootEntity, configuratorId)
    }
    // Joining or cancelling the returned job affects only backend detection, not the jenv or
    // environment coroutines.
    return scope.launch {
      detectJavaRuntimeFromBackend(projectRootEntity, configuratorId)
    }
  }
}
