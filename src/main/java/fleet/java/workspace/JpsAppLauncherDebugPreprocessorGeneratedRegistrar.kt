/*
 * Builds the database schema for the debug preprocessor entity. It declares the entity's
 * supertypes and links its order and type properties to the attributes of the base preprocessor
 * interface. It then returns a schema object holding those two attributes, which the generated
 * implementation reads and writes through.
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

public object JpsAppLauncherDebugPreprocessorGeneratedRegistrar : SchemaRegistrar {

    public override fun SchemaBuilder.registerSchema(): EntityFactory {

        // Declares three supertypes, from the general entity base down to the debug preprocessor
        // interface itself.
        RTsuperclass(this, LegacyEntity::class)

        RTsuperclass(this, RunTaskPreprocessor::class)

        RTsuperclass(this, JpsAppLauncherDebugPreprocessor::class)

        // The safe call skips linking when no base attribute is found, but the non-null assertion
        // on return then throws, so the attribute must already exist.
        RTfindAttribute(this, RunTaskPreprocessor::order)
            ?.let { RTaddPropertyToAttribute(this, it, JpsAppLauncherDebugPreprocessor::order) }

        RTfindAttribute(this, RunTaskPreprocessor::type)
            ?.let { RTaddPropertyToAttribute(this, it, JpsAppLauncherDebugPreprocessor::type) }

        // Both attributes are looked up again rather than reused from the linking steps above.
        return  JpsAppLauncherDebugPreprocessorGeneratedSchema(
            orderAttr = RTfindAttribute(this, RunTaskPreprocessor::order)!!,
            typeAttr = RTfindAttribute(this, RunTaskPreprocessor::type)!!
        )
    }
}
