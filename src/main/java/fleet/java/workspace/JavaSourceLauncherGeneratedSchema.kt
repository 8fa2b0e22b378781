/*
 * Entity factory that keeps the type attribute id and builds each JavaSourceLauncherGeneratedImpl
 * with its id, initialized flag and this schema.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class JavaSourceLauncherGeneratedSchema(
  val typeAttr: Long,
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = JavaSourceLauncherGeneratedImpl(eid, initialized, this)
}
