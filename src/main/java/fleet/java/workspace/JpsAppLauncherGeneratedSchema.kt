/*
 * Entity factory carrying the type attribute id and creating implementation entities bound to it.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class JpsAppLauncherGeneratedSchema(
    val typeAttr: Long
) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity = JpsAppLauncherGeneratedImpl(eid, initialized, this)
}
