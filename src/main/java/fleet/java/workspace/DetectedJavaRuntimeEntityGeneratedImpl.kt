/*
 * Backs DetectedJavaRuntimeEntity, including the uid it inherits. Each property is read with RTget
 * and written with RTset, using the matching attribute id held by the given schema, one id per
 * property.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.fs.SharedProjectRootEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.UID

/** Generated implementation of entity DetectedJavaRuntimeEntity */
internal class DetectedJavaRuntimeEntityGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: DetectedJavaRuntimeEntityGeneratedSchema) : BaseEntity(eid, DetectedJavaRuntimeEntity::class, initialized), DetectedJavaRuntimeEntity {
  override var uid: UID
  get() = RTget(this, entitySchema.uidAttr) as UID
  set(newValue) {
    RTset(this, entitySchema.uidAttr, newValue)
  }
  /**
   * Only defaultRuntime uses a nullable cast. The other getters cast to non-null types and throw
   * if the stored value is null.
   */
  override var defaultRuntime: ToolchainDescription?
  get() = RTget(this, entitySchema.defaultRuntimeAttr) as ToolchainDescription?
  set(newValue) {
    RTset(this, entitySchema.defaultRuntimeAttr, newValue)
  }
  override var overrideDefault: Boolean
  get() = RTget(this, entitySchema.overrideDefaultAttr) as Boolean
  set(newValue) {
    RTset(this, entitySchema.overrideDefaultAttr, newValue)
  }
  override var providerId: ToolchainProviderId
  get() = RTget(this, entitySchema.providerIdAttr) as ToolchainProviderId
  set(newValue) {
    RTset(this, entitySchema.providerIdAttr, newValue)
  }
  /**
   * The cast checks only that the value is a List. Because of generic erasure, element types are
   * not checked at runtime, so a wrong element fails later, where it is used.
   */
  override var runtimes: List<ToolchainDescription>
  get() = RTget(this, entitySchema.runtimesAttr) as List<ToolchainDescription>
  set(newValue) {
    RTset(this, entitySchema.runtimesAttr, newValue)
  }
  override var sharedProjectRootEntity: SharedProjectRootEntity
  get() = RTget(this, entitySchema.sharedProjectRootEntityAttr) as SharedProjectRootEntity
  set(newValue) {
    RTset(this, entitySchema.sharedProjectRootEntityAttr, newValue)
  }
}
