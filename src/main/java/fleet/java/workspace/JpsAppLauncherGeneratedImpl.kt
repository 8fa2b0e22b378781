/*
 * Stores the launcher's type in the entity database. Reads and writes go through the attribute
 * held in the schema passed at construction.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.protocol.run.TaskType

public class JpsAppLauncherGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    public val entitySchema: JpsAppLauncherGeneratedSchema,
) : BaseEntity(eid, JpsAppLauncher::class, initialized), JpsAppLauncher {

    /**
     * Cast to a non-null type, so reading a null value fails the cast.
     */
    override var type: TaskType
        get() = RTget(this, entitySchema.typeAttr) as TaskType
        set(value) { RTset(this, entitySchema.typeAttr, value) }

}
