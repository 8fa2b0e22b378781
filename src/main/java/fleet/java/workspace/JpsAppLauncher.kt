/*
 * Registers the run extensions for JPS application tasks and launches those tasks as Java
 * processes. The launcher decodes the task JSON and resolves the module's runtime classpath. It
 * merges that classpath into the task, builds the command line and runs it in the plugin scope.
 */
package fleet.java.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.java.protocol.JpsAppRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement

fun ContributionScope.createJpsRunExtensions() {
  new(JpsAppLauncher::class) {
    type = JpsAppRunTask.TYPE
  }
  new(JpsAppRunPreprocessor::class) {
    type = JpsAppRunTask.TYPE
    // Among the extensions registered here, only this preprocessor sets an explicit order.
    order = 2
  }
  new(JpsAppLauncherDebugPreprocessor::class) {
    type = JpsAppRunTask.TYPE
  }
  new(BuildJpsDependenciesPreprocessor::class) {
    type = JpsAppRunTask.TYPE
  }
  new(DebugSupportEntity::class) {
    type = JpsAppRunTask.TYPE
  }
}

interface JpsAppLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    val projectRoot = projectDir(runTask) ?: workingDir


    val config = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JpsAppRunTask>(runTask.task)

    // A main class written as "module/class" is launched from the module path
    val isModuleTask = config.mainClass.contains("/")
    // A non-null failure output stops the launch early and becomes the result.
    val (classpath, failedRunOutput) = getRuntimeClasspathOrFailureOutput(config.module, config.includeTests, runTask)
    if (failedRunOutput != null) {
      return failedRunOutput
    }

    val appTask = config.addToCp(classpath, workingDir,isModuleTask)

    val arguments = buildList {
      addAll(appTask.options)
      if (appTask.mainClass.contains("/")) {
        // Adds --module before a "module/class" name unless the options already end with -m or
        // --module. For example, options ["-Xmx1g"] and "app/com.x.Main" give ["-Xmx1g",
        // "--module", "app/com.x.Main"].
        if (isEmpty() || this.last() != "-m" && this.last() != "--module") {
          add("--module")
        }
      }
      add(appTask.mainClass)
      addAll(appTask.args)
    }
    // Uses the executable found for this directory and project root, or the bare name java if none
    // is found.
    val executable = findJavaExecutablePath(workingDir, projectRoot) ?: "java"
    return runProcess(runTask.title, executable, arguments, workingDir, runTask.environment,
                      appTask.pty, scope = findPluginScope(JavaWorkspacePlugin))
  }
}
