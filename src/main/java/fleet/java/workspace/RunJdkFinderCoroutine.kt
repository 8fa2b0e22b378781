/*
 * Runs syncProjectRuntimes for a project root inside a nested coroutineScope, so the call returns
 * only after it and its child coroutines finish.
 */
package fleet.java.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal suspend fun CoroutineScope.runJdkFinderCoroutine(
  service: ServiceEntity,
  projectRootEntity: SharedProjectRootEntity
) {
  coroutineScope { syncProjectRuntimes(projectRootEntity) }
}
