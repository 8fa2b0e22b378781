/*
 * Turns a build task's stdout into progress updates plus filtered output lines. A shared progress
 * entity is created for the run node, and a saga in the plugin scope feeds it ratios from a
 * channel while the node is RUNNING, then deletes it. Stdout chunks are joined into lines;
 * progress-prefixed lines send their value to that channel and lose the prefix.
 */
package fleet.java.workspace

import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.output.updateFromChannel
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.kernel.tryWithCondition
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.withStdoutProcessor

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel

interface BuildWriteClassesOutputProcessor : RunTaskOutputProcessor {
  override suspend fun processOutput(
    runTask: RunTask,
    previousOutput: RunOutput,
  ): OutputProcessingResult {
    // Unlimited capacity means trySend from the stdout handler is never refused for lack of room.
    val progressChannel = Channel<Float>(Channel.UNLIMITED)

    val progressOutputEntity = change {
      newShared(ProgressOutputEntity::class) {
        ratio = 0f
        entityWithOutput = previousOutput.runNodeEntity
      }
    }

    val pluginScope = findPluginScope(JavaWorkspacePlugin)
    pluginScope.saga(progressOutputEntity, previousOutput.runNodeEntity) {
      // Channel-driven updates stop once the node leaves RUNNING, after which the entity is
      // deleted.
      tryWithCondition({
        previousOutput.runNodeEntity.status == RunNodeStatus.RUNNING
      }) {
        progressOutputEntity.updateFromChannel(progressChannel)
      }
      change {
        delete(progressOutputEntity)
      }
    }

    // Both live across chunks, so a line split between blobs is reassembled and repeats are caught
    // across chunks.
    val line = StringBuilder()
    var previousLine = ""
    val outputs = previousOutput.withStdoutProcessor(pluginScope) { blob: Blob, outputFlow: SendChannel<in Blob> ->
      val chars = blob.bytes.decodeToString().toCharArray()

      for (char in chars) {
        line.append(char)
        if (char == '\n') {
          // A prefixed line carries a progress value terminated by ']' that is stripped from the output
          if (line.startsWith(PROGRESS_PREFIX)) {
            line.delete(0, PROGRESS_PREFIX.length)
            val progress = line.takeWhile { it != ']' }
            // Removes the value, the ']' and one following character: "0.5] Compiling\n" becomes
            // "Compiling\n".
            line.delete(0, progress.length + 2)
            progressChannel.trySend(progress.toString().toFloat())
          }
          val lineText = line.toString()
          // Blank lines and a line identical to the one just forwarded are dropped.
          if (!lineText.isBlank() && lineText != previousLine) {
            previousLine = lineText
            // When the chunk is exactly this one line, the original blob is reused instead of
            // re-encoding.
            if (chars.concatToString() != lineText) {
              outputFlow.send(Blob(lineText.encodeToByteArray()))
            }
            else {
              outputFlow.send(blob)
            }
          }
          line.clear()
        }
      }
    }
    return OutputProcessingResult(outputs)
  }

  companion object {
    private const val PROGRESS_PREFIX = "[Progress = "
  }
}
