/*
 * Runs a backend JDK detection step for one project root and configurator, taking the finder
 * service as its argument.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.java.common.FleetJdkFinderService
import fleet.kernel.tryWithCondition
import fleet.kernel.withEntities

class JdkDetectionUtilDetectJavaRuntimeFromBackendInlinedWithProjectRootServiceClosure1x2(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
) : suspend (FleetJdkFinderService) -> Unit {
  override suspend fun invoke(fleetJdkFinder: FleetJdkFinderService) {
    // The condition passed here checks that the finder entity still exists in the database.
    tryWithCondition({fleetJdkFinder.exists()}, {
      withEntities(fleetJdkFinder, body = JdkDetectionUtilDetectJavaRuntimeFromBackendClosure2x1(fleetJdkFinder, projectRootEntity, configuratorId))
    })
  }
}
