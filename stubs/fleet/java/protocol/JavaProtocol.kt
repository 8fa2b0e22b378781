// Stand-in for part of the Fleet host: the Java run task protocol, the JDK's version property and the JVM debugger's ids.
package fleet.java.protocol

import fleet.api.HostId
import fleet.protocol.run.TaskType
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class JvmSourceSetId(val id: String)

@Serializable
data class JpsBuildRunTask(
  val module: String,
  val files: List<String> = emptyList(),
  val incremental: Boolean = true,
  val parallel: Boolean = false,
  val includeTests: Boolean = false,
  val additionalVmOptions: List<String> = emptyList(),
) {
  companion object {
    val TYPE = TaskType("jps-build")
  }
}

@Serializable
data class JpsAppRunTask(
  val module: JvmSourceSetId,
  val mainClass: String,
  val options: List<String> = emptyList(),
  val args: List<String> = emptyList(),
  val includeTests: Boolean = false,
  val pty: Boolean = false,
) {
  companion object {
    val TYPE = TaskType("jps-run")
  }
}

@Serializable
data class JpsTestRunTask(val module: JvmSourceSetId, val options: List<String> = emptyList(), val pty: Boolean = false) {
  companion object {
    val TYPE = TaskType("jps-test")
  }
}

@Serializable
data class JavaSourceRunTask(
  val sourceFile: String,
  val options: List<String> = emptyList(),
  val args: List<String> = emptyList(),
  val pty: Boolean = false,
) {
  companion object {
    val TYPE = TaskType("java-source")
  }
}

@Serializable
data class JpsSdk(val name: String, val path: String)

@Serializable
data class JvmDebugAddress(val hostId: HostId, val host: String?, val port: Int)

@Serializable
data class JvmDebugConfiguration(val title: String, val address: JvmDebugAddress)

const val jvmDebuggerId = "jvm"

const val javaRuntimeKind = "java"

private const val JAVA_VERSION_PROPERTY = "java.version"

fun getJavaVersion(properties: Map<String, String>): String? = properties[JAVA_VERSION_PROPERTY]

@JvmName("javaVersionOf")
fun Map<String, String>.getJavaVersion(): String? = getJavaVersion(this)

@get:JvmName("javaVersionProperty")
val Map<String, String>.javaVersion: String? get() = getJavaVersion(this)

fun Map<String, String>.withJavaVersion(version: String): Map<String, String> = this + (JAVA_VERSION_PROPERTY to version)
