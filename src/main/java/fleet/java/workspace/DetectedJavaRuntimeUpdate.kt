/*
 * Creates or updates the one DetectedJavaRuntimeEntity for a toolchain provider id, running inside
 * a change scope. It looks the entity up in the thread-bound database through
 * ProviderIdPropertyRef. If one is found, its runtime fields are replaced. Otherwise a shared
 * entity is created and filled by DetectedJavaRuntimeInit.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.lookupImpl
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.newShared
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

internal class DetectedJavaRuntimeUpdate(
  val providerId: ToolchainProviderId,
  val defaultRuntime: ToolchainDescription?,
  val runtimes: List<ToolchainDescription>,
  val overrideDefault: Boolean,
  val projectRootEntity: SharedProjectRootEntity
) : (ChangeScope) -> DetectedJavaRuntimeEntity {
  override fun invoke(changeScope: ChangeScope): DetectedJavaRuntimeEntity {
    val property = ProviderIdPropertyRef
    val value: Any = providerId
    var entity: DetectedJavaRuntimeEntity? = null
    var found = false
    // At most one entity may exist per provider id
    for (element in lookupImpl(DbContext.threadBound.impl, property, value, DetectedJavaRuntimeEntity::class)) {
      // A second match means the database already holds a duplicate for this provider, so the call
      // throws instead of picking one.
      if (found) {
        throw IllegalArgumentException("Collection contains more than one matching element: $entity, $element  searched prop $property and value $value")
      }
      entity = element
      found = true
    }
    return if (entity != null) {
      // Provider id and project root stay as they are; only the runtime data is overwritten.
      entity.defaultRuntime = defaultRuntime
      entity.runtimes = runtimes
      entity.overrideDefault = overrideDefault
      entity
    } else {
      changeScope.newShared(DetectedJavaRuntimeEntity::class, DetectedJavaRuntimeInit(providerId, projectRootEntity, defaultRuntime, runtimes, overrideDefault))
    }
  }
}
