/*
 * Registers the schema of DetectedJavaRuntimeEntity and returns the factory that creates it. It
 * first names the entity's supertypes. It then binds any attributes that are already found to this
 * entity's properties. Next it declares the five attributes of its own, each with a fixed name and
 * flag set. Finally it looks up all six attribute ids and passes them to the generated schema.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.kernel.DurableEntity
import fleet.kernel.SharedEntity

object DetectedJavaRuntimeEntityGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Supertypes are registered before any attribute lookup or declaration.
    RTsuperclass(this, LegacyEntity::class); RTsuperclass(this, DurableEntity::class); RTsuperclass(this, SharedEntity::class); RTsuperclass(this, DetectedJavaRuntimeEntity::class)
    // The ?.let skips the binding whenever the lookup returns null, so these lines do nothing for
    // an attribute the builder does not yet know.
    RTfindAttribute(this, DetectedJavaRuntimeEntity::providerId)?.let { RTaddPropertyToAttribute(this, it, DetectedJavaRuntimeEntity::providerId)}
    RTfindAttribute(this, DetectedJavaRuntimeEntity::sharedProjectRootEntity)?.let { RTaddPropertyToAttribute(this, it, DetectedJavaRuntimeEntity::sharedProjectRootEntity)}
    RTfindAttribute(this, DetectedJavaRuntimeEntity::runtimes)?.let { RTaddPropertyToAttribute(this, it, DetectedJavaRuntimeEntity::runtimes)}
    RTfindAttribute(this, DetectedJavaRuntimeEntity::defaultRuntime)?.let { RTaddPropertyToAttribute(this, it, DetectedJavaRuntimeEntity::defaultRuntime)}
    RTfindAttribute(this, DetectedJavaRuntimeEntity::overrideDefault)?.let { RTaddPropertyToAttribute(this, it, DetectedJavaRuntimeEntity::overrideDefault)}
    // uid is found through DurableEntity and bound to this entity's uid. It is not declared here,
    // so it must already exist for the final lookup to succeed.
    RTfindAttribute(this, DurableEntity::uid)?.let { RTaddPropertyToAttribute(this, it, DetectedJavaRuntimeEntity::uid)}
    RTdeclareAttribute(this, DetectedJavaRuntimeEntity::defaultRuntime, "fleet.java.workspace.DetectedJavaRuntimeEntity/defaultRuntime", RTSchemaConstructor(false, false, false, false, false, false, false, false))
    RTdeclareAttribute(this, DetectedJavaRuntimeEntity::overrideDefault, "fleet.java.workspace.DetectedJavaRuntimeEntity/overrideDefault", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    RTdeclareAttribute(this, DetectedJavaRuntimeEntity::providerId, "fleet.java.workspace.DetectedJavaRuntimeEntity/providerId", RTSchemaConstructor(false, false, false, true, false, false, true, false))
    RTdeclareAttribute(this, DetectedJavaRuntimeEntity::runtimes, "fleet.java.workspace.DetectedJavaRuntimeEntity/runtimes", RTSchemaConstructor(false, false, false, false, false, false, true, false))
    RTdeclareAttribute(this, DetectedJavaRuntimeEntity::sharedProjectRootEntity, "fleet.java.workspace.DetectedJavaRuntimeEntity/sharedProjectRootEntity", RTSchemaConstructor(false, true, false, false, false, true, true, false))
    // Arguments are passed by position, so their order must match the schema constructor's
    // parameters. Each !! throws NullPointerException if its attribute was not found.
    return DetectedJavaRuntimeEntityGeneratedSchema(
      RTfindAttribute(this, DurableEntity::uid)!!,
      RTfindAttribute(this, DetectedJavaRuntimeEntity::defaultRuntime)!!,
      RTfindAttribute(this, DetectedJavaRuntimeEntity::overrideDefault)!!,
      RTfindAttribute(this, DetectedJavaRuntimeEntity::providerId)!!,
      RTfindAttribute(this, DetectedJavaRuntimeEntity::runtimes)!!,
      RTfindAttribute(this, DetectedJavaRuntimeEntity::sharedProjectRootEntity)!!
    )
  }
}
