/*
 * Entity factory that creates JpsBuildLauncherGeneratedImpl objects per entity id and passes
 * itself, so each one reads and writes its type through typeAttr.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class JpsBuildLauncherGeneratedSchema(
  public val typeAttr: Long,
) : EntityFactory {
  public override fun create(eid: Int, initialized: Boolean): Entity = JpsBuildLauncherGeneratedImpl(eid,
      initialized, this)
}
