package fleet.java.workspace

import fleet.api.Os
import fleet.common.fs.execService
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.java.protocol.JpsTestRunTask
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

interface JpsTestLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val wd = runTask.workingDir
    val pd = runTask.projectDir() ?: wd
    val tr = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JpsTestRunTask>(runTask.task)
    val (rtCP, errResults) = tr.module.getRuntimeClasspathOrFailureOutput(true, runTask)
    if (errResults != null) {
      return errResults
    }
    val tr1 = tr.addToCp(rtCP, wd, true)
    val jh = findJavaExecutablePath(wd, pd) ?: "java"
    maybeStartSearchingForTests(runTask)
    val pty = if (tr1.pty && execService(wd)?.os == Os.Windows && runTask.meta.containsKey("IS_TEST")) {
      logger.warn { "Disabled unsupported pty for test task ${runTask.title} on Windows" }
      false
    } else tr1.pty
    return runProcess(runTask.title, jh, tr1.options, wd, runTask.environment, pty, scope = JavaWorkspacePlugin.findPluginScope())
  }
}
