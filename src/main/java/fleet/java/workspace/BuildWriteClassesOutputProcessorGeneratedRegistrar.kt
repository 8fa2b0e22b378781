/*
 * Builds the schema for BuildWriteClassesOutputProcessor. It declares the entity's supertypes and
 * maps its order and type properties onto the attributes RunTaskOutputProcessor already defines.
 * It returns a factory that holds those two attribute ids.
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

internal object BuildWriteClassesOutputProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskOutputProcessor::class)
    RTsuperclass(BuildWriteClassesOutputProcessor::class)
    // Reusing the parent's attribute makes both property references read and write the same stored
    // value. The lookup can return null, and then the mapping is skipped.
    val runTaskOutputProcessorOrderAttr = RTfindAttribute(RunTaskOutputProcessor::order)
    if (runTaskOutputProcessorOrderAttr != null) {
      RTaddPropertyToAttribute(runTaskOutputProcessorOrderAttr, BuildWriteClassesOutputProcessor::order)
    }
    val runTaskOutputProcessorTypeAttr = RTfindAttribute(RunTaskOutputProcessor::type)
    if (runTaskOutputProcessorTypeAttr != null) {
      RTaddPropertyToAttribute(runTaskOutputProcessorTypeAttr, BuildWriteClassesOutputProcessor::type)
    }
    // The !! makes registration throw if either parent attribute is missing. The ids are passed
    // with order first, then type.
    return BuildWriteClassesOutputProcessorGeneratedSchema(RTfindAttribute(RunTaskOutputProcessor::order)!!, RTfindAttribute(RunTaskOutputProcessor::type)!!)
  }
}
