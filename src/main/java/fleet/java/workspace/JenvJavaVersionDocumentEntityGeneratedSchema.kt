/*
 * Entity factory holding the uid, document and project root attribute ids; create builds an
 * implementation entity bound to them.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class JenvJavaVersionDocumentEntityGeneratedSchema(
    val uidAttr: Long,
    val documentAttr: Long,
    val projectRootEntityAttr: Long
) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity = JenvJavaVersionDocumentEntityGeneratedImpl(eid, initialized, this)
}
