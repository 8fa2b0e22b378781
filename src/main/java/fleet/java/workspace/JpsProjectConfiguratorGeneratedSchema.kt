/*
 * Creates JpsProjectConfiguratorGeneratedImpl entities for a given id and hands each one this
 * schema, which carries the sharedConfiguration attribute id.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class JpsProjectConfiguratorGeneratedSchema(val sharedConfigurationAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = JpsProjectConfiguratorGeneratedImpl(eid, initialized, this)
}
