/*
 * Run tasks flagged for debug are replaced by the result of withJvmAutoAttach(); other tasks are
 * returned unchanged.
 */
package fleet.java.workspace

import fleet.common.run.api.debug
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunTaskPreprocessor

interface JpsAppLauncherDebugPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    return if (runTask.debug) runTask.withJvmAutoAttach() else runTask
  }
}
