/*
 * Reports whether the captured service entity still exists in the database.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.exists
import fleet.common.topology.ServiceEntity

internal class ServiceExistsCheck(
  val service: ServiceEntity
) : () -> Boolean {
  override fun invoke(): Boolean {
    return service.exists()
  }
}
