/*
 * Holds the six attribute ids for DetectedJavaRuntimeEntity. As its entity factory, it builds each
 * implementation with itself as the schema, so every instance it creates uses the same ids.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class DetectedJavaRuntimeEntityGeneratedSchema(val uidAttr: Long, val defaultRuntimeAttr: Long, val overrideDefaultAttr: Long, val providerIdAttr: Long, val runtimesAttr: Long, val sharedProjectRootEntityAttr: Long) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return DetectedJavaRuntimeEntityGeneratedImpl(eid, initialized = initialized, entitySchema = this)
  }
}
