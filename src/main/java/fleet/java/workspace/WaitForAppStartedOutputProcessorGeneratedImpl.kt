/*
 * Entity whose order and type properties read and write database attributes through RTget and
 * RTset, using attribute ids from the schema given to the constructor.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

class WaitForAppStartedOutputProcessorGeneratedImpl(eid: Int,
                                                    initialized: Boolean,
                                                    val entitySchema: WaitForAppStartedOutputProcessorGeneratedSchema) : WaitForAppStartedOutputProcessor,
  BaseEntity(eid, WaitForAppStartedOutputProcessor::class, initialized) {
  /**
   * Typed Int? so an unset order can be stored and read as null.
   */
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value: Int?) = RTset(this, entitySchema.orderAttr, value)
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value: TaskType) = RTset(this, entitySchema.typeAttr, value)
}
