/*
 * Holds the order and type attribute ids and builds implementation entities that read their
 * properties through them.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class WaitForAppStartedOutputProcessorGeneratedSchema(val orderAttr: Long, val typeAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return WaitForAppStartedOutputProcessorGeneratedImpl(eid, initialized, this)
  }
}
