/*
 * Watches a run task's stdout for a debugger-listening marker and turns each newly announced port
 * into a JVM debugger connection on the task's host. The output comes back unchanged unless the
 * task asks for auto-attach and at least one DebugBackendService entity exists. Otherwise it is
 * wrapped with a line observer in the plugin's scope. Each line is parsed for a port, and the
 * first new port creates a debug session entity tied to the run node while later new ports attach
 * directly.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.common.debug.DebugBackendService
import fleet.common.debug.createDebugSessionEntity
import fleet.java.common.attachJvmDebugger
import fleet.java.protocol.JvmDebugAddress
import fleet.java.protocol.JvmDebugConfiguration
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutLineObserver
import kotlinx.serialization.json.Json

interface WaitForAppStartedOutputProcessor : RunTaskOutputProcessor {
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    val runNodeEntity = previousOutput.runNodeEntity

    if (!runTask.autoAttachJvmDebugger) {
      return OutputProcessingResult(previousOutput)
    }

    // don't do anything if we are not running in a debug mode
    if (byEntityType<DebugBackendService>().none()) {
      return OutputProcessingResult(previousOutput)
    }

    // Both values live in the observer's closure across every line of this output, so a repeated
    // announcement of a port is ignored and at most one session entity is created per call.
    val seenPorts = HashSet<Int>()
    var processOutput = true

    val returnOutput = previousOutput.withStdoutLineObserver(findPluginScope(JavaWorkspacePlugin)) { line ->
      // the first announced port starts a debug session, later ones attach to it
      val index = line.indexOf(DEBUGGER_LISTENING_MESSAGE)
      if (index != -1) {
        // the port is the run of digits right after the marker
        val startIndex = index + DEBUGGER_LISTENING_MESSAGE.length
        var endIndex = startIndex
        // For example, if the marker ends at index 30 and the line continues "5005 ...", the loop
        // stops at 34 and the substring is "5005".
        while (endIndex < line.length && line[endIndex].isDigit()) {
          endIndex++
        }
        val portNumberStr = line.substring(startIndex, endIndex)
        // Null when no digit follows the marker (empty substring) or the digits overflow Int, and
        // then the line is skipped.
        val portNumber = portNumberStr.toIntOrNull()
        if (portNumber != null) {
          if (portNumber in seenPorts) {
            return@withStdoutLineObserver
          }

          // The address uses the host of the task's working directory, so the debugger connects
          // where the process runs.
          val address = JvmDebugAddress(runTask.workingDir.hostId, null, portNumber)
          seenPorts.add(portNumber)

          if (processOutput) {
            change {
              val debugConfiguration = JvmDebugConfiguration(
                runTask.title,
                address,
              )
              createDebugSessionEntity(
                jvmDebuggerId,
                Json.encodeToJsonElement(JvmDebugConfiguration.serializer(), debugConfiguration),
                runNodeEntity
              )
            }
            // Cleared only after the session entity is created, so every later new port takes the
            // attach branch.
            processOutput = false
          }
          else {
            change {
              attachJvmDebugger(address, autoAttach = true)
            }
          }
        }
      }
    }

    return OutputProcessingResult(returnOutput)
  }
}
