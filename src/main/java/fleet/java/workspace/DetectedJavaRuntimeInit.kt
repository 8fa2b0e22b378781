/*
 * Fills a newly created DetectedJavaRuntimeEntity with the provider id, project root, default
 * runtime, runtime list and override flag captured at construction. DetectedJavaRuntimeUpdate
 * passes it to newShared when no entity exists yet for the provider.
 */
package fleet.java.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

internal class DetectedJavaRuntimeInit(
  val providerId: ToolchainProviderId,
  val projectRootEntity: SharedProjectRootEntity,
  val defaultRuntime: ToolchainDescription?,
  val runtimes: List<ToolchainDescription>,
  val overrideDefault: Boolean
) : (DetectedJavaRuntimeEntity) -> Unit {
  override fun invoke(entity: DetectedJavaRuntimeEntity) {
    entity.providerId = providerId
    entity.sharedProjectRootEntity = projectRootEntity
    entity.defaultRuntime = defaultRuntime
    entity.runtimes = runtimes
    entity.overrideDefault = overrideDefault
  }
}
