/*
 * Property reference to SharedProjectRootStatusEntity.root. ServiceLookupForProjectRoot uses it as
 * the attribute key to find status entities pointing at one project root; get and set cast the
 * receiver.
 */
package fleet.java.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ProjectRootStatusRootRef : MutablePropertyReference1Impl(
  SharedProjectRootStatusEntity::class.java, "root", "getRoot()Lfleet/common/fs/SharedProjectRootEntity;", 0
) {
  override fun get(receiver: Any?): Any? = (receiver as SharedProjectRootStatusEntity).root

  override fun set(receiver: Any?, value: Any?) {
    (receiver as SharedProjectRootStatusEntity).root = value as SharedProjectRootEntity
  }
}
