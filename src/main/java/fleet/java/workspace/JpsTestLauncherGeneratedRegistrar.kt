/*
 * Builds the entity schema for JpsTestLauncher. It declares the supertypes, links
 * JpsTestLauncher::type to the attribute already registered for RunTaskLauncher::type, and returns
 * a schema built on that same attribute.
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

public object JpsTestLauncherGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunTaskLauncher::class)
    RTsuperclass(JpsTestLauncher::class)
    RTfindAttribute(RunTaskLauncher::type)?.let { RTaddPropertyToAttribute(it, JpsTestLauncher::type) }
    // The RunTaskLauncher type attribute must already be registered; otherwise `!!` throws a
    // NullPointerException.
    return JpsTestLauncherGeneratedSchema(RTfindAttribute(RunTaskLauncher::type)!!)
  }
}
