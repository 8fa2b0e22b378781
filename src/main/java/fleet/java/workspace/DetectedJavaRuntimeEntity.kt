/*
 * Declares a shared entity tied to a project root and a toolchain provider. It records the Java
 * runtimes found, an optional default runtime and a flag for overriding that default.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.CascadeDeleteBy
import com.jetbrains.rhizomedb.Unique

import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

interface DetectedJavaRuntimeEntity : SharedEntity {
  @CascadeDeleteBy
  var sharedProjectRootEntity: SharedProjectRootEntity

  @Unique
  var providerId: ToolchainProviderId

  var runtimes: List<ToolchainDescription>

  var defaultRuntime: ToolchainDescription?

  var overrideDefault: Boolean
}
