/*
 * Picks how runtimes are kept up to date for a project root: JDK discovery tied to a service when
 * one is given, otherwise syncing from settings.
 */
package fleet.java.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceEntity
import fleet.kernel.tryWithCondition
import kotlinx.coroutines.coroutineScope

suspend fun updateRuntimesForService(service: ServiceEntity?, projectRootEntity: SharedProjectRootEntity) {
  when {
    service != null -> tryWithCondition(ServiceExistsCheck(service)) { runJdkFinderCoroutine(service, projectRootEntity) }
    else -> coroutineScope {
      syncProjectRuntimes(projectRootEntity)
    }
  }
}
