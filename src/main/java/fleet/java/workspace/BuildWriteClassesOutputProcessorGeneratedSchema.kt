/*
 * Entity factory that keeps the order and type attribute ids and builds each
 * BuildWriteClassesOutputProcessorGeneratedImpl with its id, initialized flag and this schema.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class BuildWriteClassesOutputProcessorGeneratedSchema(
  val orderAttr: Long,
  val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = BuildWriteClassesOutputProcessorGeneratedImpl(eid, initialized, this)
}
