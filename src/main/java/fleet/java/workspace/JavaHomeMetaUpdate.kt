/*
 * Packages one database write as a function: given a ChangeScope, it creates or updates the Java
 * home meta entity for the stored root, configurator and possibly null runtime.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.protocol.ToolchainDescription

internal class JavaHomeMetaUpdate(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
  private val runtimeDescription: ToolchainDescription?,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.createOrUpdateJavaHomeMetaEntity(projectRootEntity, configuratorId, runtimeDescription)
  }
}
