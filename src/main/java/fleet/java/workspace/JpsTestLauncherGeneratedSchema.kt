/*
 * Entity factory that creates JpsTestLauncherGeneratedImpl objects per entity id, passing itself,
 * which carries the typeAttr attribute id.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class JpsTestLauncherGeneratedSchema(
  public val typeAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = JpsTestLauncherGeneratedImpl(eid,
      initialized, this)
}
