/*
 * Registers the database schema for JpsProjectConfigurator by declaring its supertypes and binding
 * its sharedConfiguration property to the attribute that ProjectConfiguratorEntity already
 * defines. It then returns a factory that holds that attribute's id.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity

object JpsProjectConfiguratorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, ProjectConfiguratorEntity::class)
    RTsuperclass(this, JpsProjectConfigurator::class)
    // The binding is skipped when the inherited attribute is not found, but the return below
    // repeats the lookup with !!, so in that case registration throws there instead.
    RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)?.let {
      RTaddPropertyToAttribute(this, it, JpsProjectConfigurator::sharedConfiguration)
    }
    return JpsProjectConfiguratorGeneratedSchema(RTfindAttribute(this, ProjectConfiguratorEntity::sharedConfiguration)!!)
  }
}
