/*
 * Backs the preprocessor's order and type with database attributes taken from the supplied schema.
 * Each getter reads its attribute through RTget and casts it, and each setter writes through
 * RTset. Order may be null, while type is cast as non-null.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class BuildJpsDependenciesPreprocessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: BuildJpsDependenciesPreprocessorGeneratedSchema) : BaseEntity(eid, BuildJpsDependenciesPreprocessor::class, initialized), BuildJpsDependenciesPreprocessor {
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) = RTset(this, entitySchema.orderAttr, value)
  override var type: fleet.protocol.run.TaskType
    get() = RTget(this, entitySchema.typeAttr) as fleet.protocol.run.TaskType
    set(value) = RTset(this, entitySchema.typeAttr, value)
}
