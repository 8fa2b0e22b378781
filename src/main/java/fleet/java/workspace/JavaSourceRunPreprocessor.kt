/*
 * Makes a Java source run task debuggable: the task JSON is decoded leniently, and only when the
 * RunTask has a debug port is the agent argument prepended to its options and the task re-encoded;
 * otherwise the original is returned.
 */
package fleet.java.workspace

import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.java.protocol.JavaSourceRunTask
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

interface JavaSourceRunPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val javaSourceTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JavaSourceRunTask>(runTask.task)

    val debugPort = runTask.debugPort
    return if (debugPort != null) {
      // The debug agent argument goes in front of the user's options
      val newJavaSourceTask = javaSourceTask.copy(options = listOf(buildJavaAgentDebugArgument(debugPort)) + javaSourceTask.options)
      // copy keeps every other RunTask field; only the task payload is replaced.
      runTask.copy(task = Json.encodeToJsonElement(newJavaSourceTask))
    }
    else {
      runTask
    }
  }
}
