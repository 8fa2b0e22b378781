/*
 * Returns the FleetJdkFinderService for a project root. It keeps the root's status entities that
 * are ready for requests and takes from each the first FleetJdkFinderService among its provider's
 * service entities. It yields that single result, null when there is none, or throws when there
 * are several.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.api.isReadyForRequests
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.ServiceEntity
import fleet.java.common.FleetJdkFinderService

class JdkDetectionUtilDetectJavaRuntimeFromEnvironmentInlinedWithProjectRootServiceOrNullClosure1x1(
  private val projectRootEntity: SharedProjectRootEntity,
) : () -> ServiceEntity? {
  override fun invoke(): ServiceEntity? {
    val services = lookupImpl(DbContext.threadBound.impl,
                              JdkDetectionUtilDetectJavaRuntimeFromEnvironmentInlinedWithProjectRootServiceOrNullClosure1x1x1,
                              projectRootEntity,
                              SharedProjectRootStatusEntity::class)
      .filter { isReadyForRequests(it.status) }
      .mapNotNull {
        // Statuses whose provider offers no FleetJdkFinderService drop out here, so they never
        // count toward the duplicate check.
        lookupImpl(DbContext.threadBound.impl,
                   JdkDetectionUtilDetectJavaRuntimeFromEnvironmentInlinedWithProjectRootServiceOrNullClosure1x1x2,
                   it.projectRootService.provider,
                   ServiceEntity::class)
          .filterIsInstance<FleetJdkFinderService>()
          .firstOrNull()
      }
    // At most one ready project root may provide the service; more than one is an error
    var single: ServiceEntity? = null
    var found = false
    for (service in services) {
      // With two matches the second iteration fails this check with IllegalArgumentException
      // naming both; with none the loop never runs and null is returned.
      require(!found) { "Collection contains more than one matching element: $single, $service" }
      single = service
      found = true
    }
    return single
  }
}
