// Stand-in for part of the Fleet host: the Java backend (JDK finder, JPS service, class path and settings helpers)
// and the JVM debugger's attach, answered from this machine.
package fleet.java.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.RpcError
import fleet.api.RpcResult
import fleet.api.getPathSeparator
import fleet.common.FsService
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.createDebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.localOs
import fleet.common.settings.SettingKey
import fleet.common.topology.ServiceEntity
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsSdk
import fleet.java.protocol.JvmDebugAddress
import fleet.java.protocol.JvmDebugConfiguration
import fleet.java.protocol.JvmSourceSetId
import fleet.java.protocol.jvmDebuggerId
import fleet.java.protocol.withJavaVersion
import fleet.kernel.plugins.Plugins
import fleet.plugins.smartMode.common.SmartModeProblem
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.NetUtils
import fleet.util.logging.KLoggers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Path
import java.util.Collections

private val logger = KLoggers.logger("fleet.java.common")

@Serializable
data class JavaRuntime(val path: String, val name: String? = null)

val javaRuntimesSettingKey = SettingKey("java.runtimes", emptyList(), ListSerializer(JavaRuntime.serializer()))
val kotlinVersionSettingKey = SettingKey("jps.kotlin.version", "2.2.21", String.serializer())
val jpsStandaloneVersionSettingKey = SettingKey("jps.standalone.version", "2024.3", String.serializer())
val jpsWrapperVersionSettingKey = SettingKey("jps.wrapper.version", "1.0", String.serializer())

@Serializable
enum class RunHotswapSettings { Always, Ask, Never }

val reloadClassesAfterCompilationSettingsKey =
  SettingKey("java.reload.classes.after.compilation", RunHotswapSettings.Ask, RunHotswapSettings.serializer())

object JpsSettings {
  val additionalVmOptionsSettingKey = SettingKey("jps.additional.vm.options", emptyList(), ListSerializer(String.serializer()))
  val buildLogPathSettingKey = SettingKey("jps.build.log.path", "", String.serializer())
}

val javaRuntimeSmartModeProblem = SmartModeProblem("java.runtime")

/** The Java version of a JDK home, from its `release` file. */
internal fun readJavaVersion(home: File): String? =
  File(home, "release").takeIf { it.isFile }?.readLines()
    ?.firstOrNull { it.startsWith("JAVA_VERSION=") }
    ?.substringAfter('=')?.trim('"')

/** The runtimes that exist, each with the version its `release` file gives; with [testVersion], those without one are left out. */
suspend fun List<JavaRuntime>.toRuntimeDescriptions(fsService: FsService, testVersion: Boolean = false): List<ToolchainDescription> =
  withContext(Dispatchers.IO) {
    mapNotNull { runtime ->
      val home = File(runtime.path).takeIf { it.isDirectory } ?: return@mapNotNull null
      val version = readJavaVersion(home)
      if (version == null && testVersion) return@mapNotNull null
      ToolchainDescription(
        fileAddress = FileAddress(fsService.hostId, ProtocolPath.of(home.path, fsService.os)),
        realName = runtime.name ?: "JDK ${version ?: home.name}",
        properties = version?.let { ToolchainDescription.emptyProperties.withJavaVersion(it) } ?: ToolchainDescription.emptyProperties,
      )
    }
  }

@JvmName("runtimeDescriptionsOf")
suspend fun toRuntimeDescriptions(runtimes: List<JavaRuntime>, fsService: FsService, testVersion: Boolean = false): List<ToolchainDescription> =
  runtimes.toRuntimeDescriptions(fsService, testVersion)

/** The backend's JDK finder: the JDK homes in /usr/lib/jvm, or in the folder that -Dfleet.jdk.finder.path names. */
open class FleetJdkFinderService : ServiceEntity() {
  open suspend fun detectJdkPaths(projectDir: FileAddress): List<ToolchainDescription> = withContext(Dispatchers.IO) {
    val folder = File(System.getProperty("fleet.jdk.finder.path") ?: "/usr/lib/jvm")
    val homes = folder.listFiles().orEmpty()
      .filter { File(it, "bin/java").isFile && readJavaVersion(it) != null }
      .distinctBy { it.canonicalPath }
      .sortedBy { it.name }
    homes.map { JavaRuntime(it.path) }.toRuntimeDescriptions(fleet.common.localFsService, testVersion = true)
  }
}

/** The backend's JPS service for the project roots of its provider. */
open class JpsService : ServiceEntity() {
  val testSearches: MutableList<String> = Collections.synchronizedList(ArrayList())

  private fun servedRoot(projectRootId: ProjectRootId): SharedProjectRootEntity? =
    byEntityType<SharedProjectRootStatusEntity>()
      .firstOrNull { it.root.id == projectRootId && it.projectRootService.provider == provider }?.root

  open suspend fun prepareForBuild(projectRootId: ProjectRootId): RpcResult<Unit> =
    if (servedRoot(projectRootId) != null) RpcResult.Success(Unit) else RpcResult.Failure(RpcError("Unknown project root $projectRootId"))

  open suspend fun getProjectDataStoragePath(projectRootId: ProjectRootId): ProtocolPath? = null

  /** The JDKs that the backend's finder sees. */
  open suspend fun getSdkTable(projectRootId: ProjectRootId): List<JpsSdk> {
    val root = servedRoot(projectRootId) ?: return emptyList()
    val finder = byEntityType<FleetJdkFinderService>().firstOrNull { it.provider == provider } ?: return emptyList()
    return finder.detectJdkPaths(root.fileAddress).map { JpsSdk(it.realName, it.fileAddress.path.joinToString()) }
  }

  open suspend fun getExternalProjectConfigurationPath(projectRootId: ProjectRootId): ProtocolPath? = null

  open suspend fun isDotIdeaExternalStorageEnabled(projectRootId: ProjectRootId): Boolean = false

  open suspend fun getCompilerProcessAdditionalVmOptions(projectRootId: ProjectRootId): List<String> = emptyList()

  open suspend fun getCompilerProcessAdditionalClasspathEntries(projectRootId: ProjectRootId, runTask: JpsBuildRunTask, meta: Map<String, String>): List<String> =
    emptyList()

  open suspend fun startSearchingForTests(projectRootId: ProjectRootId, taskId: String): RpcResult<Unit> {
    if (servedRoot(projectRootId) == null) return RpcResult.Failure(RpcError("Unknown project root $projectRootId"))
    testSearches += taskId
    return RpcResult.Success(Unit)
  }
}

/** The id of the project root that [jpsService] serves and that holds [path]. */
fun findProjectRootId(jpsService: JpsService, path: FileAddress): ProjectRootId? =
  byEntityType<SharedProjectRootStatusEntity>()
    .filter { it.projectRootService.provider == jpsService.provider }
    .map { it.root }
    .filter { it.fileAddress.hostId == path.hostId && Path.of(path.path.path).startsWith(it.fileAddress.path.path) }
    .maxByOrNull { it.fileAddress.path.path.length }?.id

@JvmName("projectRootIdOf")
fun JpsService.findProjectRootId(path: FileAddress): ProjectRootId? = findProjectRootId(this, path)

/** The backend keeps no class path of its own here: the JPS build's class path file gives it. */
suspend fun getRuntimeClasspathFromBackend(projectDir: FileAddress, module: JvmSourceSetId, includeTests: Boolean): List<String>? = null

/** Adds [classpath] to the -cp option, or to the module path when [useModulePath] and one is given, else puts -cp first. */
fun List<String>.addToCp(classpath: String, workingDir: FileAddress, useModulePath: Boolean): List<String> {
  val options = toMutableList()
  val modulePath = if (useModulePath) options.indexOfFirst { it == "-p" || it == "--module-path" } else -1
  val index = modulePath.takeIf { it >= 0 } ?: options.indexOfFirst { it == "-cp" || it == "-classpath" || it == "--class-path" }
  if (index >= 0 && index + 1 < options.size) {
    options[index + 1] = options[index + 1] + getPathSeparator(localOs) + classpath
  }
  else {
    options.addAll(0, listOf("-cp", classpath))
  }
  return options
}

/** The class files that builds generated while a JVM debug session was open, for the debugger to reload. */
val reloadRequests: MutableList<List<String>> = Collections.synchronizedList(ArrayList())

suspend fun maybeReloadChangedClasses(projectDir: FileAddress, absoluteGeneratedFilesFilepath: ProtocolPath?, runHotswapSettings: RunHotswapSettings) {
  if (absoluteGeneratedFilesFilepath == null || runHotswapSettings == RunHotswapSettings.Never) return
  val file = File(absoluteGeneratedFilesFilepath.path)
  val classes = withContext(Dispatchers.IO) { if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList() }
  logger.info { "Classes to reload in ${projectDir.path.path}: ${classes.size}" }
  reloadRequests += classes
}

/** Attaches the JVM debugger to another JVM of the run: a new debug session at [address]. */
fun ChangeScope.attachJvmDebugger(address: JvmDebugAddress, autoAttach: Boolean): DebugSessionEntity =
  createDebugSessionEntity(jvmDebuggerId, Json.encodeToJsonElement(JvmDebugConfiguration.serializer(), JvmDebugConfiguration("Attach", address)), null)

/**
 * The JVM debugger of this stand-in: for each JVM session it attaches to the VM (the JDWP handshake), waits for the
 * VM's start event, resumes the VM and lets it go (VirtualMachine.Resume, then Dispose), so that the program runs on.
 */
class JvmDebugBackendService : DebugBackendService() {
  override fun start(session: DebugSessionEntity) {
    if (session.debuggerId != jvmDebuggerId) return
    val address = Json.decodeFromJsonElement(JvmDebugConfiguration.serializer(), session.configuration).address
    Plugins.hostScope.launch(Dispatchers.IO) {
      repeat(50) {
        try {
          attach(address.host ?: NetUtils.localHost(), address.port)
          return@launch
        }
        catch (e: IOException) {
          delay(100)
        }
      }
      logger.warn("Can't attach to the JVM at ${address.port}")
    }
  }

  private fun attach(host: String, port: Int) {
    Socket(host, port).use { socket ->
      val handshake = "JDWP-Handshake".toByteArray()
      socket.getOutputStream().write(handshake)
      val input = DataInputStream(socket.getInputStream())
      input.readFully(ByteArray(handshake.size))
      // the VM start event: a command packet of set 64 (Event), command 100 (Composite)
      do {
        val packet = ByteArray(input.readInt() - 4).also { input.readFully(it) }
      } while (packet[5].toInt() != 64)
      command(socket, input, id = 1, command = 9) // VirtualMachine.Resume
      command(socket, input, id = 2, command = 6) // VirtualMachine.Dispose
    }
  }

  /** Sends a command of set 1 (VirtualMachine) and reads packets up to its reply. */
  private fun command(socket: Socket, input: DataInputStream, id: Int, command: Int) {
    socket.getOutputStream().write(ByteBuffer.allocate(11).putInt(11).putInt(id).put(0).put(1).put(command.toByte()).array())
    do {
      val packet = ByteArray(input.readInt() - 4).also { input.readFully(it) }
      val isReply = packet[4].toInt() and 0x80 != 0
    } while (!(isReply && ByteBuffer.wrap(packet).getInt(0) == id))
  }
}
