/*
 * Reads and writes a JpsBuildLauncher's type through an untyped property reference; get casts the
 * receiver, set casts both receiver and value, so wrong types throw.
 */
package fleet.java.workspace

import fleet.protocol.run.TaskType
import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable property reference to JpsBuildLauncher.type
internal object BuildExtensionsGetRuntimeClasspathFromJpsWrapperJpsBuildLauncherClosure : MutablePropertyReference1Impl(JpsBuildLauncher::class.java, "type", "getType()Lfleet/protocol/run/TaskType;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as JpsBuildLauncher).type
    override fun set(receiver: Any?, value: Any?) { (receiver as JpsBuildLauncher).type = value as TaskType }
}
