/*
 * Registers the database schema for this processor entity. It declares the supertypes, then binds
 * the interface's order and type properties to the attributes already defined on
 * RunTaskOutputProcessor. It returns a schema factory that carries those attribute ids.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskOutputProcessor

object WaitForAppStartedOutputProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.run.api.RunTaskOutputProcessor::class)
    RTsuperclass(this, fleet.java.workspace.WaitForAppStartedOutputProcessor::class)
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskOutputProcessor::order)?.let { RTaddPropertyToAttribute<Any>(this, it, WaitForAppStartedOutputProcessor::order) }
    RTfindAttribute(this, fleet.workspace.run.api.RunTaskOutputProcessor::type)?.let { RTaddPropertyToAttribute<Any>(this, it, WaitForAppStartedOutputProcessor::type) }
    return WaitForAppStartedOutputProcessorGeneratedSchema(RTfindAttribute(this, fleet.workspace.run.api.RunTaskOutputProcessor::order)!!,
                                                           RTfindAttribute(this, fleet.workspace.run.api.RunTaskOutputProcessor::type)!!)
  }
}
