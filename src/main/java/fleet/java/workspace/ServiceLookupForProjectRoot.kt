/*
 * Finds the JDK finder service for a project root, or returns null if there is none. It takes the
 * root's status entities that are ready for requests. Each is mapped to the first
 * FleetJdkFinderService registered under its root service's provider. At most one result is
 * allowed across all ready statuses.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.java.common.FleetJdkFinderService

internal class ServiceLookupForProjectRoot(
  val projectRootEntity: SharedProjectRootEntity
) : () -> ServiceEntity? {
  override fun invoke(): ServiceEntity? {
    val readyStatuses = ArrayList<SharedProjectRootStatusEntity>()
    for (statusEntity in lookupImpl(DbContext.threadBound.impl, ProjectRootStatusRootRef, projectRootEntity, SharedProjectRootStatusEntity::class)) {
      if (isReadyForRequests(statusEntity.status)) {
        readyStatuses.add(statusEntity)
      }
    }
    // The JDK finder service registered with each ready root's provider
    val finders = readyStatuses.mapNotNull<SharedProjectRootStatusEntity, ServiceEntity> { statusEntity ->
      val provider = statusEntity.projectRootService.provider
      // Statuses whose provider has no finder service drop out through mapNotNull.
      lookupImpl(DbContext.threadBound.impl, ServiceProviderRef, provider, ServiceEntity::class)
        .firstOrNull { it is FleetJdkFinderService } as? FleetJdkFinderService
    }
    var single: ServiceEntity? = null
    var found = false
    for (element in finders) {
      // Two ready statuses that each yield a finder cause a throw, even when both yield the same
      // service.
      if (found) {
        throw IllegalArgumentException("Collection contains more than one matching element: $single, $element")
      }
      single = element
      found = true
    }
    return single
  }
}
