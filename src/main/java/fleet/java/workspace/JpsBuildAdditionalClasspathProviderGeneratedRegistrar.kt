/*
 * Registers the rhizomedb schema for JpsBuildAdditionalClasspathProvider: it records the entity's
 * supertypes, links or declares the order attribute, and returns a schema object holding that
 * attribute's id.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

internal object JpsBuildAdditionalClasspathProviderGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this@registerSchema, LegacyEntity::class)
    RTsuperclass(this@registerSchema, JpsBuildAdditionalClasspathProvider::class)
    // If the builder already has an order attribute, the property is attached to it.
    RTfindAttribute<JpsBuildAdditionalClasspathProvider, Int>(this, JpsBuildAdditionalClasspathProvider::order)
      ?.let { a -> RTaddPropertyToAttribute(this, a, JpsBuildAdditionalClasspathProvider::order) }
    // Order is optional and holds one value per entity; it is not unique, not indexed and not a
    // component, and it is registered under a namespaced ident.
    RTdeclareAttribute(
      this@registerSchema, JpsBuildAdditionalClasspathProvider::order, "fleet.java.workspace.JpsBuildAdditionalClasspathProvider/order", RTSchemaConstructor(
      effectful = false,
      unique = false,
      indexed = false,
      specificityDeterminant = false,
      cardinalityOne = true,
      optional = true,
      component = false,
      tagged = false,
    )
    )
    // This lookup runs after the declaration above, and the non-null assertion depends on that
    // order; a lookup placed before it would fail.
    return JpsBuildAdditionalClasspathProviderGeneratedSchema(
      orderAttr =
        RTfindAttribute<JpsBuildAdditionalClasspathProvider, Int>(this, JpsBuildAdditionalClasspathProvider::order)!!,
    )
  }
}
