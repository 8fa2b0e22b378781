/*
 * Keeps the shared Java runtime entity of a project root in step with its Java runtimes setting.
 * It waits for the root's file-system service, then follows the setting as a flow. Each setting
 * value is turned into runtime descriptions and written under the settings provider id and the
 * Java runtime kind.
 */
package fleet.java.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.common.settings.querySettingsKey
import fleet.java.common.javaRuntimesSettingKey
import fleet.java.common.toRuntimeDescriptions
import fleet.java.protocol.javaRuntimeKind
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.kernel.waitForNotNull
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

// Mirrors the Java runtimes setting of the project root into its shared runtime entity.
internal suspend fun CoroutineScope.syncProjectRuntimes(
  projectRootEntity: SharedProjectRootEntity,
) {
  val projectRootLocation = projectRootEntity.fileAddress
  // Suspends until a file-system service for the root exists; it is needed both to resolve the
  // setting's runtimes and before any collection starts.
  val fsService = waitForNotNull { fsService(projectRootLocation) }

  queryAsFlow { querySettingsKey(javaRuntimesSettingKey, projectRootLocation) }
    .collectLatest { javaRuntimesSetting ->
      val runtimeDescriptions = javaRuntimesSetting.toRuntimeDescriptions(fsService)
      // Only the entity write runs inside the kernel change; the conversion above runs outside it.
      change {
        createOrUpdateSharedRuntimeEntity(projectRootEntity = projectRootEntity,
                                          runtimeDescriptions = runtimeDescriptions,
                                          provider = javaRuntimeSettingsProviderId,
                                          runtimeKind = javaRuntimeKind)
      }
    }
}
