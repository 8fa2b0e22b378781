/*
 * Applies a database change that creates or updates the Java home meta entity for one project root
 * and configurator, passing null as the third argument.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity

internal class JdkDetectionUtilDetectJavaRuntimesClosure2x1(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    change.createOrUpdateJavaHomeMetaEntity(projectRootEntity, configuratorId, null)
  }
}
