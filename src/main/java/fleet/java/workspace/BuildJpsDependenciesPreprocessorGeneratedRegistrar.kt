/*
 * Registers the database schema for the preprocessor entity. It declares the entity's supertypes
 * and links this interface's order and type properties to the attributes already defined for
 * RunTaskPreprocessor. It then returns a schema object built from those two attributes.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

object BuildJpsDependenciesPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, com.jetbrains.rhizomedb.LegacyEntity::class)
    RTsuperclass(this, fleet.workspace.run.api.RunTaskPreprocessor::class)
    RTsuperclass(this, fleet.java.workspace.BuildJpsDependenciesPreprocessor::class)
    // A null lookup skips the linking step instead of failing here.
    val `runTaskPreprocessor$order` = RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::order)
    if (`runTaskPreprocessor$order` != null) {
      RTaddPropertyToAttribute(this, `runTaskPreprocessor$order`, fleet.java.workspace.BuildJpsDependenciesPreprocessor::order)
    }
    val `runTaskPreprocessor$type` = RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::type)
    if (`runTaskPreprocessor$type` != null) {
      RTaddPropertyToAttribute(this, `runTaskPreprocessor$type`, fleet.java.workspace.BuildJpsDependenciesPreprocessor::type)
    }
    // Both attributes are looked up again and passed with order first, then type. Unlike the null
    // checks above, `!!` throws if either attribute is missing.
    return fleet.java.workspace.BuildJpsDependenciesPreprocessorGeneratedSchema(RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::order)!!, RTfindAttribute(this, fleet.workspace.run.api.RunTaskPreprocessor::type)!!)
  }
}
