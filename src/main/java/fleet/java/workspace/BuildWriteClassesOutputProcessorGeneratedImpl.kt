/*
 * Backs the BuildWriteClassesOutputProcessor entity. Each of its order and type properties is read
 * with RTget and written with RTset, using an attribute id taken from the schema object given at
 * construction.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

/** Generated implementation of entity BuildWriteClassesOutputProcessor */
internal class BuildWriteClassesOutputProcessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BuildWriteClassesOutputProcessorGeneratedSchema) : BaseEntity(eid, BuildWriteClassesOutputProcessor::class, initialized), BuildWriteClassesOutputProcessor {
  override var order: Int?
  get() = RTget(this, entitySchema.orderAttr) as Int?
  set(newValue) {
    RTset(this, entitySchema.orderAttr, newValue)
  }
  /**
   * Unlike order, this cast is non-null, so a null stored value throws here.
   */
  override var type: TaskType
  get() = RTget(this, entitySchema.typeAttr) as TaskType
  set(newValue) {
    RTset(this, entitySchema.typeAttr, newValue)
  }
}
