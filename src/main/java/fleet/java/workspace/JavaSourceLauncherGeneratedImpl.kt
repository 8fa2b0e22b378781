/*
 * Backs the JavaSourceLauncher entity's single type property. It is read via RTget and written via
 * RTset, using the attribute id from the given schema. The non-null cast throws on a null stored
 * value.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.protocol.run.TaskType

/** Generated implementation of entity JavaSourceLauncher */
internal class JavaSourceLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: JavaSourceLauncherGeneratedSchema) : BaseEntity(eid, JavaSourceLauncher::class, initialized), JavaSourceLauncher {
  override var type: TaskType
  get() = RTget(this, entitySchema.typeAttr) as TaskType
  set(newValue) {
    RTset(this, entitySchema.typeAttr, newValue)
  }
}
