/*
 * Registers the schema of the jenv document entity: its supertypes, its two reference attributes
 * and the inherited uid. It then returns a factory that holds the attribute ids. Existing
 * attributes are bound to properties first, and declarations follow. The final lookups use !!, so
 * every attribute must exist by then.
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

object JenvJavaVersionDocumentEntityGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        // The superclasses are registered before any attribute is bound or declared.
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, DurableEntity::class)
        RTsuperclass(this, SharedEntity::class)
        RTsuperclass(this, JenvJavaVersionDocumentEntity::class)
        // The property is bound only if the lookup finds an attribute; if it finds none, nothing
        // happens here and the declaration below supplies it.
        RTfindAttribute(this, JenvJavaVersionDocumentEntity::document)?.also {
            RTaddPropertyToAttribute(this, it, JenvJavaVersionDocumentEntity::document)
        }
        RTfindAttribute(this, JenvJavaVersionDocumentEntity::projectRootEntity)?.also {
            RTaddPropertyToAttribute(this, it, JenvJavaVersionDocumentEntity::projectRootEntity)
        }
        // uid is inherited from DurableEntity, so it is bound to this entity's uid property rather
        // than declared.
        RTfindAttribute(this, DurableEntity::uid)?.also {
            RTaddPropertyToAttribute(this, it, JenvJavaVersionDocumentEntity::uid)
        }
        // Both references are indexed, non-unique and not transient; only document is
        // cascade-deleted-by, matching its annotation.
        RTdeclareAttribute(this, JenvJavaVersionDocumentEntity::document, "fleet.java.workspace.JenvJavaVersionDocumentEntity/document", RTSchemaConstructor(isForeign = false, isPart = true, isUnique = false, isParentBacklink = false, isComputable = false, isCascadeDeletedBy = true, isIndexed = true, isTransient = false))
        RTdeclareAttribute(this, JenvJavaVersionDocumentEntity::projectRootEntity, "fleet.java.workspace.JenvJavaVersionDocumentEntity/projectRootEntity", RTSchemaConstructor(isForeign = false, isPart = true, isUnique = false, isParentBacklink = false, isComputable = false, isCascadeDeletedBy = false, isIndexed = true, isTransient = false))
        // The ids are passed in uid, document, project root order, matching the factory's
        // constructor.
        return JenvJavaVersionDocumentEntityGeneratedSchema(
            RTfindAttribute(this, DurableEntity::uid)!!,
            RTfindAttribute(this, JenvJavaVersionDocumentEntity::document)!!,
            RTfindAttribute(this, JenvJavaVersionDocumentEntity::projectRootEntity)!!
        )
    }
}
