/*
 * Entity implementation of JpsBuildLauncher in rhizomedb: the task type is stored under the
 * schema's typeAttr id and is read and written through RTget and RTset, while launch and
 * buildClasspathFile run the interface's default bodies.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.java.protocol.JpsBuildRunTask
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.RunOutput

class JpsBuildLauncherGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: JpsBuildLauncherGeneratedSchema) : BaseEntity(eid, JpsBuildLauncher::class, initialized), JpsBuildLauncher {
  /**
   * No backing field exists, so every get and set goes to the entity's stored attribute.
   */
  override var type: TaskType
    get() = RTget<JpsBuildLauncher, TaskType>(this, entitySchema.typeAttr)
    set(`value`) {
      RTset<JpsBuildLauncher, TaskType>(this, entitySchema.typeAttr, value)
    }
  /**
   * The explicit super<JpsBuildLauncher> call selects the interface's default implementation.
   */
  override suspend fun launch(
    runTask: RunTask,
  ): RunOutput = super<JpsBuildLauncher>.launch(runTask)

  override suspend fun buildClasspathFile(
    workingDir: FileAddress,
    cp: ProtocolPath,
    rc: JpsBuildRunTask,
    runTask: RunTask,
  ): RunOutput = super<JpsBuildLauncher>.buildClasspathFile(workingDir, cp, rc, runTask)

}
