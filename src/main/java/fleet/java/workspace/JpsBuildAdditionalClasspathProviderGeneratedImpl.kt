/*
 * Backs JpsBuildAdditionalClasspathProvider with a database entity. The order value is stored
 * through RTget and RTset using the attribute from the schema passed to the constructor. The
 * classpath lookup is answered in code and reads nothing from the store.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset
import fleet.java.protocol.JpsBuildRunTask

class JpsBuildAdditionalClasspathProviderGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: JpsBuildAdditionalClasspathProviderGeneratedSchema,
) : BaseEntity(eid, JpsBuildAdditionalClasspathProvider::class, initialized),
  JpsBuildAdditionalClasspathProvider {
  /**
   * Nullable, so an entity with no order stored reads as null instead of failing the cast.
   */
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) {
      RTset(this, entitySchema.orderAttr, value)
    }

  // The entries come from the providers that other plug-ins contribute; this type itself adds none.
  override suspend fun getAdditionalClasspathEntries(runTask: JpsBuildRunTask, meta: Map<String, String>): List<String>? = null
}
