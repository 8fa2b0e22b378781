// Stand-in for part of the Fleet host: the run engine (preprocessors, launcher, output processors) and real processes.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.forEachLine
import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.kernel.change
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream

interface RunTaskLauncher : LegacyEntity {
  var type: TaskType

  suspend fun launch(runTask: RunTask): RunOutput
}

interface RunTaskPreprocessor : LegacyEntity {
  var order: Int?
  var type: TaskType

  suspend fun preprocess(runTask: RunTask): RunTask
}

interface RunTaskOutputProcessor : LegacyEntity {
  var order: Int?
  var type: TaskType

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult
}

class RunOutput(output: RunNodeEntity, val execApiProcess: ExecApiProcess) {
  val runNodeEntity: RunNodeEntity = output
}

class OutputProcessingResult(val output: RunOutput)

/** The type of output processors that see every run. */
val ALL_RUN_CONFIGURATIONS = TaskType("*")

/** Runs a task as Fleet does: its preprocessors by order, its launcher, then the output processors by order. */
suspend fun runTask(runTask: RunTask): RunOutput {
  var task = runTask
  for (preprocessor in byEntityType<RunTaskPreprocessor>().filter { it.type == runTask.type }.sortedBy { it.order ?: 0 }) {
    task = preprocessor.preprocess(task)
  }
  val launcher = byEntityType<RunTaskLauncher>().singleOrNull { it.type == task.type }
                 ?: error("No launcher for run task type ${task.type.id}")
  var output = launcher.launch(task)
  for (processor in byEntityType<RunTaskOutputProcessor>()
    .filter { it.type == task.type || it.type == ALL_RUN_CONFIGURATIONS }
    .sortedBy { it.order ?: 0 }) {
    output = processor.processOutput(task, output).output
  }
  return output
}

/** Starts a process of this machine under a new run node; its output comes as blobs, its end sets the node's status. */
suspend fun runProcess(
  title: String,
  executablePath: String,
  args: List<String>,
  workingDir: FileAddress,
  environment: Map<String, String>,
  usePty: Boolean = false,
  scope: CoroutineScope,
): RunOutput {
  val node = change { RunNodeEntity(this, title) }
  val process = try {
    withContext(Dispatchers.IO) {
      ProcessBuilder(listOf(executablePath) + args)
        .directory(File(workingDir.path.path))
        .also { it.environment().putAll(environment) }
        .start()
    }
  }
  catch (e: IOException) {
    change { node.status = RunNodeStatus.FAILED }
    val message = Channel<Blob>(1).also { it.trySend(Blob("${e.message}\n".encodeToByteArray())); it.close() }
    return RunOutput(node, ExecApiProcess(message, Channel<Blob>().also { it.close() }))
  }
  val stdout = Channel<Blob>(Channel.UNLIMITED)
  val stderr = Channel<Blob>(Channel.UNLIMITED)
  val readers = listOf(scope.launch(Dispatchers.IO) { pump(process.inputStream, stdout) },
                       scope.launch(Dispatchers.IO) { pump(process.errorStream, stderr) })
  val termination = scope.async(Dispatchers.IO) {
    val exitCode = runInterruptible { process.waitFor() }
    readers.forEach { it.join() }
    change { node.status = if (exitCode == 0) RunNodeStatus.FINISHED else RunNodeStatus.FAILED }
    exitCode as Int?
  }
  return RunOutput(node, ExecApiProcess(stdout, stderr, termination))
}

private suspend fun pump(input: InputStream, channel: SendChannel<Blob>) {
  val buffer = ByteArray(8192)
  try {
    while (true) {
      val count = runInterruptible { input.read(buffer) }
      if (count < 0) break
      channel.send(Blob(buffer.copyOf(count)))
    }
  }
  finally {
    channel.close()
  }
}

/** The same run, its stdout passed through [processor], which sends what is to be shown. */
fun RunOutput.withStdoutProcessor(scope: CoroutineScope, processor: suspend (Blob, SendChannel<in Blob>) -> Unit): RunOutput {
  val processed = Channel<Blob>(Channel.UNLIMITED)
  scope.launch {
    try {
      for (blob in execApiProcess.stdout) processor(blob, processed)
    }
    finally {
      processed.close()
    }
  }
  return RunOutput(runNodeEntity, ExecApiProcess(processed, execApiProcess.stderr, execApiProcess.termination))
}

/** Like [withStdoutProcessor], line by line; each line keeps its line end. */
fun withStdoutLineProcessor(output: RunOutput, scope: CoroutineScope, processor: suspend (String, SendChannel<in Blob>) -> Unit): RunOutput {
  val pending = StringBuilder()
  return output.withStdoutProcessor(scope) { blob, send -> forEachLine(pending, blob) { processor(it, send) } }
}

/** The same run, its stdout untouched; [observer] sees each line, with its line end, as it comes. */
fun RunOutput.withStdoutLineObserver(scope: CoroutineScope, observer: suspend (String) -> Unit): RunOutput {
  val pending = StringBuilder()
  return withStdoutProcessor(scope) { blob, send ->
    send.send(blob)
    forEachLine(pending, blob) { observer(it) }
  }
}
