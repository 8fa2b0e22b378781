// Stand-in for part of the Fleet host: the run task protocol.
package fleet.protocol.run

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TaskType(val id: String)

/** An artifact that a run needs on its machine before it starts. */
@Serializable
data class DownloadRunTask(val name: String, val version: String, val uri: String, val unzip: Boolean)

data class RunTask(
  val title: String,
  val type: TaskType,
  val task: JsonElement,
  val workingDir: FileAddress,
  val environment: Map<String, String> = emptyMap(),
  val meta: Map<String, String> = emptyMap(),
  val dependencies: List<DownloadRunTask> = emptyList(),
  val debugMode: Boolean = false,
)
