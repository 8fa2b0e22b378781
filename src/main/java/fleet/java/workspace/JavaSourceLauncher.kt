/*
 * Registers the run extensions for Java source tasks and launches a single source file as a
 * process with a java executable.
 */
package fleet.java.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.java.protocol.JavaSourceRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.common.run.api.configuration
import fleet.common.run.api.projectDir
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess

fun ContributionScope.createJavaRunExtensions() {
  new(JavaSourceLauncher::class) {
    this.type = JavaSourceRunTask.TYPE
  }
  new(JavaSourceRunPreprocessor::class) {
    this.type = JavaSourceRunTask.TYPE
    // Within this function, only the preprocessor is given an explicit order, here 2.
    this.order = 2
  }
  new(JpsAppLauncherDebugPreprocessor::class) {
    this.type = JavaSourceRunTask.TYPE
  }
  new(DebugSupportEntity::class) {
    this.type = JavaSourceRunTask.TYPE
  }
}

interface JavaSourceLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    // projectDir may return null, and the working directory then serves as the project directory.
    val projectDir = projectDir(runTask) ?: runTask.workingDir
    val task = runTask.configuration<JavaSourceRunTask>()
    // Options come before the source file and program arguments follow it. For example, options
    // [-ea], file Main.java and args [x] give -ea Main.java x.
    val args = mutableListOf<String>().apply {
      addAll(task.options)
      add(task.sourceFile)
      addAll(task.args)
    }

    // When no executable path is found, the bare name java is used.
    val javaExecutablePath = findJavaExecutablePath(workingDir, projectDir) ?: "java"
    return runProcess(
      title = runTask.title,
      executablePath = javaExecutablePath,
      args = args,
      workingDir = workingDir,
      environment = runTask.environment,
      usePty = task.pty,
      scope = findPluginScope(JavaWorkspacePlugin)
    )
  }
}
