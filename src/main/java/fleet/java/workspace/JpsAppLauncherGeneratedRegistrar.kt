/*
 * Builds the database schema for the launcher entity. It declares three supertypes and reuses the
 * base launcher's type attribute for this entity's type property. It returns a schema holding that
 * attribute for the implementation.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskLauncher

public object JpsAppLauncherGeneratedRegistrar : SchemaRegistrar {

    public override fun SchemaBuilder.registerSchema(): EntityFactory {

        RTsuperclass(this, LegacyEntity::class)

        RTsuperclass(this, RunTaskLauncher::class)

        RTsuperclass(this, JpsAppLauncher::class)

        // Linking is skipped if the base attribute is not found.
        RTfindAttribute(this, RunTaskLauncher::type)
            ?.let { RTaddPropertyToAttribute(this, it, JpsAppLauncher::type) }

        // The non-null assertion throws when the base type attribute is not found.
        return  JpsAppLauncherGeneratedSchema(
            typeAttr = RTfindAttribute(this, RunTaskLauncher::type)!!
        )
    }
}
