/*
 * Property reference to DetectedJavaRuntimeEntity.providerId. DetectedJavaRuntimeUpdate passes it
 * to lookupImpl to find the entity for one provider; get and set cast the receiver.
 */
package fleet.java.workspace

import fleet.toolchain.common.api.ToolchainProviderId
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ProviderIdPropertyRef : MutablePropertyReference1Impl(
  DetectedJavaRuntimeEntity::class.java, "providerId", "getProviderId()Lfleet/toolchain/common/api/ToolchainProviderId;", 0
) {
  override fun get(receiver: Any?): Any? = (receiver as DetectedJavaRuntimeEntity).providerId

  override fun set(receiver: Any?, value: Any?) {
    (receiver as DetectedJavaRuntimeEntity).providerId = value as ToolchainProviderId
  }
}
