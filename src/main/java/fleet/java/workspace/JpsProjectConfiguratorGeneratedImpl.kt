/*
 * Backs the JpsProjectConfigurator entity with a database entity whose sharedConfiguration
 * property reads and writes an attribute named by the supplied schema.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.common.fs.SharedConfiguratorEntity

class JpsProjectConfiguratorGeneratedImpl(eid: EID, 
                                          initialized: Boolean, 
                                          val entitySchema: JpsProjectConfiguratorGeneratedSchema) : BaseEntity(eid, JpsProjectConfigurator::class, initialized), JpsProjectConfigurator {
  /**
   * Both accessors go through sharedConfigurationAttr; the getter casts the stored value back to a
   * nullable SharedConfiguratorEntity.
   */
  override var sharedConfiguration: SharedConfiguratorEntity?
    get() = RTget(this, entitySchema.sharedConfigurationAttr) as SharedConfiguratorEntity?
    set(value) = RTset(this, entitySchema.sharedConfigurationAttr, value)
}
