/*
 * Database entity implementing JpsTestLauncher, whose `type` property reads and writes the
 * schema's type attribute rather than a field.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

public class JpsTestLauncherGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  public val entitySchema: JpsTestLauncherGeneratedSchema,
) : BaseEntity(
  eid,
  JpsTestLauncher::class,
  initialized,
), JpsTestLauncher {
  override var type: TaskType
  get() = this.RTget(entitySchema.typeAttr)
  set(`value`) {
    this.RTset(entitySchema.typeAttr, `value`)
  }
}
