/*
 * Registers the schema for JvmTestPreprocessor by declaring LegacyEntity, RunTaskPreprocessor and
 * itself as supertypes. It binds order and type to the attributes that RunTaskPreprocessor already
 * defines and returns a schema that holds both attribute ids.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskPreprocessor

object JvmTestPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskPreprocessor::class)
    RTsuperclass(this, JvmTestPreprocessor::class)
    // Each binding is skipped when the inherited attribute is missing, but the return below
    // repeats both lookups with !!, so in that case registration throws there instead.
    RTfindAttribute(this, RunTaskPreprocessor::order)?.let { RTaddPropertyToAttribute(this, it, JvmTestPreprocessor::order) }
    RTfindAttribute(this, RunTaskPreprocessor::type)?.let { RTaddPropertyToAttribute(this, it, JvmTestPreprocessor::type) }
    return JvmTestPreprocessorGeneratedSchema(RTfindAttribute(this, RunTaskPreprocessor::order)!!, RTfindAttribute(this, RunTaskPreprocessor::type)!!)
  }
}
