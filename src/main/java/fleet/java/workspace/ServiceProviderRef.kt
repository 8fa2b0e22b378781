/*
 * Property reference to ServiceEntity.provider. ServiceLookupForProjectRoot uses it as the
 * attribute key to query the services registered under a provider; get and set cast the receiver
 * to ServiceEntity.
 */
package fleet.java.workspace

import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ServiceProviderRef : MutablePropertyReference1Impl(
  ServiceEntity::class.java, "provider", "getProvider()Lfleet/common/topology/ServiceProviderEntity;", 0
) {
  override fun get(receiver: Any?): Any? = (receiver as ServiceEntity).provider

  override fun set(receiver: Any?, value: Any?) {
    (receiver as ServiceEntity).provider = value as ServiceProviderEntity
  }
}
