package fleet.java.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

class JpsBuildAdditionalClasspathProviderGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: JpsBuildAdditionalClasspathProviderGeneratedSchema,
) : BaseEntity<JpsBuildAdditionalClasspathProvider>(eid, JpsBuildAdditionalClasspathProvider::class, initialized),
  JpsBuildAdditionalClasspathProvider {
  override var order: Int?
    get() = RTget(this, entitySchema.orderAttr) as Int?
    set(value) {
      RTset(this, entitySchema.orderAttr, value)
    }
}
