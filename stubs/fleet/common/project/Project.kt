// Stand-in for part of the Fleet host: the meta values of a project root (such as java.home), by name.
package fleet.common.project

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import kotlinx.serialization.json.JsonElement

class SharedProjectRootMetaEntity : HostEntity() {
  lateinit var projectRoot: SharedProjectRootEntity
  lateinit var name: String
  var baseValue: JsonElement? = null
  var overriddenValue: JsonElement? = null
  var configuratorId: ConfiguratorId? = null
}

fun lookupSharedProjectRootMeta(projectRoot: SharedProjectRootEntity, name: String): SharedProjectRootMetaEntity? =
  byEntityType<SharedProjectRootMetaEntity>().firstOrNull { it.projectRoot == projectRoot && it.name == name }

@JvmName("lookupMetaOf")
fun SharedProjectRootEntity.lookupSharedProjectRootMeta(name: String): SharedProjectRootMetaEntity? =
  lookupSharedProjectRootMeta(this, name)

fun ChangeScope.createOrUpdateSharedProjectRootMetaEntity(
  projectRoot: SharedProjectRootEntity,
  name: String,
  value: JsonElement?,
  configuratorId: ConfiguratorId,
): SharedProjectRootMetaEntity {
  val meta = lookupSharedProjectRootMeta(projectRoot, name) ?: new(SharedProjectRootMetaEntity::class) {
    this.projectRoot = projectRoot
    this.name = name
  }
  meta.baseValue = value
  meta.configuratorId = configuratorId
  return meta
}

/** Sets the value the user chose over the configurator's; null drops it. */
suspend fun SharedProjectRootEntity.overrideMeta(name: String, value: JsonElement?, configuratorId: ConfiguratorId?) {
  change {
    val meta = lookupSharedProjectRootMeta(this@overrideMeta, name) ?: new(SharedProjectRootMetaEntity::class) {
      this.projectRoot = this@overrideMeta
      this.name = name
      this.configuratorId = configuratorId
    }
    meta.overriddenValue = value
  }
}
