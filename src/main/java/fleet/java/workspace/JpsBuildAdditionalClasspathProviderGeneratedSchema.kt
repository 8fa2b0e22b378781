/*
 * Entity factory that creates JpsBuildAdditionalClasspathProviderGeneratedImpl objects per entity
 * id, passing itself, which carries the order attribute id.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class JpsBuildAdditionalClasspathProviderGeneratedSchema(val orderAttr: Long) :
  EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity {
    return JpsBuildAdditionalClasspathProviderGeneratedImpl(eid, initialized, this)
  }
}
