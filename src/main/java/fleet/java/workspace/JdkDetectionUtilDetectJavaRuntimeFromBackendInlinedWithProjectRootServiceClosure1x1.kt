/*
 * Looks up, in the thread-bound database, the service entity that offers JDK finding for one
 * project root. Status entities pointing at the root are narrowed to those ready for requests.
 * Each is mapped to the first finder service registered for its provider, and the results may hold
 * at most one entry.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.java.common.FleetJdkFinderService

class JdkDetectionUtilDetectJavaRuntimeFromBackendInlinedWithProjectRootServiceClosure1x1(private val projectRootEntity: SharedProjectRootEntity) : Function0<ServiceEntity?> {
  override operator fun invoke(): ServiceEntity? {
    val statuses = lookupImpl(DbContext.threadBound.impl, SharedProjectRootStatusEntity::root, projectRootEntity, SharedProjectRootStatusEntity::class)
    // Statuses whose provider has no finder service are dropped by mapNotNull.
    val collection = statuses.filter{ s ->s.status.isReadyForRequests }
                                .mapNotNull { statusEntity ->
                                  val services = lookupImpl(DbContext.threadBound.impl, ServiceEntity::provider, statusEntity.projectRootService.provider, ServiceEntity::class)
                                  services.firstOrNull { service -> service is FleetJdkFinderService }
                                }
    // Null when no ready root exposes a JDK finder, an error when more than one does
    var single: ServiceEntity? = null
    var found = false
    for (element in collection) {
      // With two ready roots that each yield a finder, the second pass of the loop fails here with
      // IllegalArgumentException.
      require(!found) { "Collection contains more than one matching element: $single, $element" }
      single = element
      found = true
    }
    return single
  }
}
