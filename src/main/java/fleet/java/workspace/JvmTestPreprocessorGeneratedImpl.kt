/*
 * Entity whose order and type properties read and write database attributes, using attribute ids
 * taken from the given schema. order may be null, but type is cast to a non-null TaskType, so
 * reading it expects the attribute to be set.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

class JvmTestPreprocessorGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: JvmTestPreprocessorGeneratedSchema,
) : BaseEntity(eid, JvmTestPreprocessor::class, initialized), JvmTestPreprocessor {
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) = RTset(this, entitySchema.orderAttr, value)
  override var type: TaskType
    get() = RTget(this, entitySchema.typeAttr) as TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
