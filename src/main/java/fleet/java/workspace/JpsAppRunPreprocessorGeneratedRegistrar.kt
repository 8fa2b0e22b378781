/*
 * Builds the database schema for JpsAppRunPreprocessor. It declares the entity's superclasses,
 * then attaches this interface's order and type properties to the attributes already defined for
 * RunTaskPreprocessor. It returns a schema object holding those two attribute handles, which the
 * entity implementation uses for all reads and writes.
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

object JpsAppRunPreprocessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskPreprocessor::class)
    RTsuperclass(JpsAppRunPreprocessor::class)
    // The safe call skips linking if the attribute is absent, but the lookups in the return
    // statement use !! and throw in that case, so both attributes must already exist.
    RTfindAttribute(RunTaskPreprocessor::order)?.also {
      RTaddPropertyToAttribute(it, JpsAppRunPreprocessor::order)
    }
    RTfindAttribute(RunTaskPreprocessor::type)?.also {
      RTaddPropertyToAttribute(it, JpsAppRunPreprocessor::type)
    }
    return JpsAppRunPreprocessorGeneratedSchema(orderAttr = RTfindAttribute(RunTaskPreprocessor::order)!!,
      typeAttr = RTfindAttribute(RunTaskPreprocessor::type)!!)
  }
}
