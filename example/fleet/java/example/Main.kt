// The start: does the Fleet host's part through the stand-in of stubs/, and no more. Loads the plug-in, opens a
// folder as a workspace, prints each project root found with its java.home, then runs one run task if given.
// Usage: <folder> [<run task type> <task JSON>] [--debug]
package fleet.java.example

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.java.common.JvmDebugBackendService
import fleet.java.protocol.JvmDebugConfiguration
import fleet.java.protocol.javaVersion
import fleet.java.workspace.JavaWorkspacePlugin
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.Plugins
import fleet.plugins.smartMode.workspace.openWorkspace
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.toolchain.protocol.toToolchainDescriptor
import fleet.toolchain.workspace.api.RuntimeConfigurationProblemEntity
import fleet.workspace.run.api.runTask
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.io.PrintStream
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Runs start inside runBlocking and gives its result to exitProcess, so the process exits with 2
 * on usage, 0 when no task is given, 1 on a failed run, and otherwise the run's own exit code.
 */
fun main(args: Array<String>) {
  exitProcess(runBlocking { start(args.toList()) })
}

suspend fun start(args: List<String>): Int {
  val debug = "--debug" in args
  // "--debug" is taken out, so it may stand anywhere among the arguments, and three nulls are
  // added so the destructuring never runs short: ["/w"] becomes ["/w", null, null, null], giving a
  // null type and task JSON.
  val (folderArg, type, taskJson) = (args - "--debug") + listOf(null, null, null)
  // With no folder, usage's code 2 is returned before any plug-in is loaded; ProjectDiscoveryTest
  // checks this for [] and ["--debug"].
  val folder = Path.of(folderArg ?: return usage()).toAbsolutePath().normalize()
  Plugins.load(JavaWorkspacePlugin())
  // In debug mode the JVM debug backend entity is put into the store before the workspace opens,
  // so it already exists when the run's output is processed.
  if (debug) change { new(JvmDebugBackendService::class) {} }
  val projectRoots = openWorkspace(folder)
  if (projectRoots.isEmpty()) println("No IntelliJ project with Java sources in $folder")
  // The store is left to settle before printing, so that the java.home meta found by detection is
  // there to read instead of "none".
  awaitQuiet()
  projectRoots.forEach(::printProjectRoot)
  // A task is run only when both its type and its JSON are given.
  if (type == null || taskJson == null) return 0
  // When no project root is found, the folder itself is the working directory, so a java-source
  // run still works.
  val workingDir = projectRoots.firstOrNull()?.fileAddress ?: fleet.plugins.smartMode.workspace.localFileAddress(folder)
  val runTask = RunTask("${type} run", TaskType(type), Json.parseToJsonElement(taskJson), workingDir, debugMode = debug)
  if (debug) {
    // This is launched in the host scope rather than in the coroutineScope below, so start can
    // return without waiting for it. Its printed line is the one JvmDebugTest looks for.
    Plugins.hostScope.launch {
      launchOnEachEntity<DebugSessionEntity> { session ->
        val port = Json.decodeFromJsonElement(JvmDebugConfiguration.serializer(), session.configuration).address.port
        println("Debug session created: ${session.debuggerId} at port $port")
      }
    }
  }
  val output = runTask(runTask)
  // coroutineScope returns only after both copy loops end. stderr is copied in a child coroutine
  // while stdout is copied here.
  return coroutineScope {
    launch { copy(output.execApiProcess.stderr, System.err) }
    copy(output.execApiProcess.stdout, System.out)
    val exitCode = output.execApiProcess.waitFor()
    // A null exit code means no process exit was reported. The run node's status is printed, for
    // example "Run failed: FAILED", and 1 is returned.
    if (exitCode == null) {
      println("Run failed: ${output.runNodeEntity.status}")
      1
    }
    else {
      println("Process finished with exit code $exitCode")
      exitCode
    }
  }
}

private fun usage(): Int {
  System.err.println("Usage: <folder> [<run task type> <task JSON>] [--debug]")
  return 2
}

/** Waits until the store has had no change for a second (the JDK detection settles), at most 30 seconds. */
@OptIn(FlowPreview::class)
private suspend fun awaitQuiet() {
  // On timeout withTimeoutOrNull gives null, which is ignored, so start goes on after 30 seconds
  // even if the store is still changing.
  withTimeoutOrNull(30_000) { Db.revision.debounce(1000).first() }
}

private fun printProjectRoot(projectRoot: SharedProjectRootEntity) {
  println("Project root: ${projectRoot.fileAddress.path.joinToString()}")
  val meta = lookupSharedProjectRootMeta(projectRoot, "java.home")
  // An overridden value takes precedence over the detected base value.
  val javaHome = (meta?.overriddenValue ?: meta?.baseValue)?.toToolchainDescriptor()
  if (javaHome != null) {
    println("  java.home: ${javaHome.fileAddress.path.joinToString()} (Java ${javaHome.properties.javaVersion}, ${javaHome.realName})")
  }
  else {
    println("  java.home: none")
  }
  // Problems are not indexed by root, so every RuntimeConfigurationProblemEntity is scanned and
  // matched on its projectRoot.
  byEntityType<RuntimeConfigurationProblemEntity>().filter { it.projectRoot == projectRoot }.forEach {
    println("  problem: ${it.data.category}: ${it.data.title}")
  }
}

/**
 * Each blob is flushed as soon as it arrives, so child output shows up promptly. The loop ends
 * only when the channel is closed.
 */
private suspend fun copy(channel: ReceiveChannel<Blob>, stream: PrintStream) {
  for (blob in channel) {
    stream.write(blob.bytes)
    stream.flush()
  }
}
