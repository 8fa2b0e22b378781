/*
 * Builds the database schema for JpsBuildLauncher. It declares LegacyEntity, RunTaskLauncher and
 * JpsBuildLauncher as superclasses, attaches the type property to the attribute defined for
 * RunTaskLauncher, and returns a schema object holding that attribute for the entity
 * implementation.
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

object JpsBuildLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskLauncher::class)
    RTsuperclass(JpsBuildLauncher::class)
    RTfindAttribute(RunTaskLauncher::type)?.also {
      RTaddPropertyToAttribute(it, JpsBuildLauncher::type)
    }
    // The !! makes registration throw if RunTaskLauncher has no type attribute, even though the
    // linking step above skips that case.
    return JpsBuildLauncherGeneratedSchema(typeAttr =
      RTfindAttribute(RunTaskLauncher::type)!!)
  }
}
