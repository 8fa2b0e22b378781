/*
 * Reports on each call whether the given service entity exists in the database.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.topology.ServiceEntity

class ServiceExistsCondition(
  private val service: ServiceEntity,
) : () -> Boolean {
  override fun invoke(): Boolean =
    exists(service)
}
