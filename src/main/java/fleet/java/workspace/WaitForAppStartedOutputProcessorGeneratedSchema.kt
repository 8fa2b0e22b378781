package fleet.java.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class WaitForAppStartedOutputProcessorGeneratedSchema(orderAttr: Long, typeAttr: Long) : EntityFactory {
  val orderAttr: Long
  val typeAttr: Long
  init {
    this.orderAttr = orderAttr
    this.typeAttr = typeAttr
  }
  override fun create(eid: Int, initialized: Boolean): Entity {
    return WaitForAppStartedOutputProcessorGeneratedImpl(eid, initialized, this)
  }
}
