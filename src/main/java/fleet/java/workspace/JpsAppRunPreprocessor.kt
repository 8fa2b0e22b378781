/*
 * Prepends a Java agent debug argument to a JPS application run task's options when the task has a
 * debug port, and re-encodes that configuration as JSON; otherwise the run task is returned
 * unchanged.
 */
package fleet.java.workspace

import fleet.common.run.api.configuration
import fleet.java.protocol.JpsAppRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

interface JpsAppRunPreprocessor: RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val appRunTask = runTask.configuration<JpsAppRunTask>()
    val debugPort = runTask.debugPort
    return debugPort?.let {
      // The agent argument goes ahead of all existing options; the rest of the run task is copied
      // with only its task JSON replaced.
      runTask.copy(task = Json.encodeToJsonElement(appRunTask.copy(options = listOf(buildJavaAgentDebugArgument(it)) + appRunTask.options)))
    } ?: runTask
  }
}
