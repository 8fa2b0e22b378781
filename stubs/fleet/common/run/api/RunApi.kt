// Stand-in for part of the Fleet host: run nodes and the helpers that read a run task.
package fleet.common.run.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import java.nio.file.Path

enum class RunNodeStatus { RUNNING, FINISHED, FAILED }

/** One run, as the run view shows it; created in a change. */
class RunNodeEntity(changeScope: ChangeScope, val title: String) : HostEntity() {
  var status: RunNodeStatus = RunNodeStatus.RUNNING

  init {
    changeScope.add(this)
  }
}

/** Marks a run task type as one that can run under a debugger. */
class DebugSupportEntity : HostEntity() {
  lateinit var type: TaskType
}

val RunTask.debug: Boolean get() = debugMode

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }

inline fun <reified T> RunTask.configuration(): T = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(task)

/** The served project root that holds the task's working directory, the innermost one. */
fun projectDir(runTask: RunTask): FileAddress? =
  byEntityType<SharedProjectRootEntity>()
    .map { it.fileAddress }
    .filter { it.hostId == runTask.workingDir.hostId && Path.of(runTask.workingDir.path.path).startsWith(it.path.path) }
    .maxByOrNull { it.path.path.length }

@JvmName("projectDirOf")
fun RunTask.projectDir(): FileAddress? = projectDir(this)
