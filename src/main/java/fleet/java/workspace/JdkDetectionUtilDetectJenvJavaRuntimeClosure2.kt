/*
 * Sets up jenv-based runtime detection inside one database change. It registers a watch on
 * ".java-version" config files that makes a shared document entity linked to the project root,
 * then starts a worker that watches that config for the configurator.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.Pattern
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.watchConfig
import fleet.kernel.newShared
import fleet.kernel.plugins.worker

internal class JdkDetectionUtilDetectJenvJavaRuntimeClosure2(
  private val projectRootEntity: SharedProjectRootEntity,
  private val configuratorId: ConfiguratorId
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Tracks the jenv ".java-version" file and keeps an entity per matching document
    change.watchConfig(listOf(Pattern(".java-version"))) { document ->
      newShared(JenvJavaVersionDocumentEntity::class) {
        this.document = document
        // The qualified this is needed because inside the builder block a bare this is the new
        // entity, so the property would be assigned to itself.
        this.projectRootEntity = this@JdkDetectionUtilDetectJenvJavaRuntimeClosure2.projectRootEntity
      }
    }
    change.worker {
      watchJenvJavaVersionConfig(projectRootEntity, configuratorId)
    }
  }
}
