/*
 * Launches JVM test run tasks and registers the extensions they need. JpsTestLauncher decodes the
 * task's JpsTestRunTask configuration, resolves the module's runtime classpath, adds it to the
 * command, picks a Java executable and runs the process. JvmTestPreprocessor runs before launch:
 * it prepends a debug agent option when a debug port is set, and it tags the task's meta with
 * IS_TEST. The launcher reads that tag when deciding about pty on Windows. createJvmTestExtensions
 * ties launcher, preprocessors, debug support, settings worker and TeamCity test tooling to the
 * same task type.
 */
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
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.common.run.api.configuration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import fleet.workspace.run.api.runProcess
import kotlinx.serialization.json.decodeFromJsonElement
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.RpcResult
import fleet.common.run.api.DebugSupportEntity
import fleet.java.common.JpsService
import fleet.java.common.findProjectRootId
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker
import fleet.plugins.teamcity.common.teamCityServiceResolvers
import fleet.plugins.teamcity.workspace.withTeamCityTestWorkspaceTools
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

interface JpsTestLauncher : RunTaskLauncher {
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    // If the task names no project directory, the working directory is used in its place.
    val projectDir = runTask.projectDir() ?: workingDir
    val config = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JpsTestRunTask>(runTask.task)
    // On failure the failure output is returned at once, so no process is started.
    val (classpath, failedRunOutput) = getRuntimeClasspathOrFailureOutput(config.module, true, runTask)
    if (failedRunOutput != null) {
      return failedRunOutput
    }
    val testTask = config.addToCp(classpath, workingDir, true)
    // Falls back to the bare command "java" when no executable path is found.
    val executable = findJavaExecutablePath(workingDir, projectDir) ?: "java"
    runTask.maybeStartSearchingForTests()
    // Pty is turned off only when all three hold: pty was requested, the host OS is Windows, and
    // the task carries IS_TEST. A null exec service counts as not Windows, so the pty is kept.
    val pty = if (testTask.pty && execService(workingDir)?.os == Os.Windows && runTask.meta.containsKey(IS_TEST)) {
      logger.warn { "Disabled unsupported pty for test task ${runTask.title} on Windows" }
      false
    } else testTask.pty
    return runProcess(runTask.title, executable, testTask.options, workingDir, runTask.environment, pty, scope = findPluginScope(JavaWorkspacePlugin))
  }
}

/**
 * Meta key written by JvmTestPreprocessor; the launcher checks only whether the key is present,
 * not its value.
 */
private const val IS_TEST = "IS_TEST"

private val logger: KLogger by lazy { KLoggers.logger { } }

// Starts the test search in the project root that contains the task's working directory,
// if the task carries a search task id.
internal suspend fun RunTask.maybeStartSearchingForTests() {
  // Tasks without a search task id in their meta skip the search entirely.
  val searchingForTestsTaskId = meta["searchTestsTaskMetaId"] ?: return
  // Takes the first JpsService that finds a project root for the working directory; if none does,
  // it returns quietly.
  val (projectRootId, jpsService) = byEntityType(JpsService::class)
                                      .firstNotNullOfOrNull { jpsService ->
                                        jpsService.findProjectRootId(workingDir)
                                          ?.let {
                                            it to jpsService
                                          }
                                      } ?: return
  // A failed RPC is only logged, so the test launch goes on without a search.
  when (val result = jpsService.startSearchingForTests(projectRootId, searchingForTestsTaskId)) {
    is RpcResult.Success -> return
    is RpcResult.Failure -> logger.warn { "Failed to start tests search: ${result.error.message}" }
  }
}

fun ContributionScope.createJvmTestExtensions() {
  new(JpsTestLauncher::class) {
    this.type = JpsTestRunTask.TYPE
  }

  new(JvmTestPreprocessor::class) {
    this.type = JpsTestRunTask.TYPE
    order = 2
  }

  new(JpsAppLauncherDebugPreprocessor::class) {
    this.type = JpsTestRunTask.TYPE
  }

  new(BuildJpsDependenciesPreprocessor::class) {
    this.type = JpsTestRunTask.TYPE
  }

  new(DebugSupportEntity::class) {
    this.type = JpsTestRunTask.TYPE
  }
  createProjectRootSettingsWorker(
    "intellij",
    setOf("intellij.junit.default.vm.options"),
    JPS_PROJECT_CONFIGURATOR_ID
  )
  withTeamCityTestWorkspaceTools(JpsTestRunTask.TYPE) {
    testOutputParser(true)
    // Each test node is keyed by its "nodeId" attribute, which may be null.
    testNodeReplacer { node ->
      node.attributes["nodeId"]
    }
  }
  teamCityServiceResolvers<JpsService>(JpsTestRunTask.TYPE, requiresSmartMode = true)
}

/** Prepares a test run as [JpsAppRunPreprocessor] prepares an application run, and marks it as a test run. */
interface JvmTestPreprocessor : RunTaskPreprocessor {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    val testRunTask = runTask.configuration<JpsTestRunTask>()
    // Example: with debug port 5005, options [a, b] become [agent argument for 5005, a, b], so the
    // agent comes first. Without a port, the task is left as it was.
    val prepared = runTask.debugPort?.let {
      runTask.copy(task = Json.encodeToJsonElement(testRunTask.copy(options = listOf(buildJavaAgentDebugArgument(it)) + testRunTask.options)))
    } ?: runTask
    // Adds IS_TEST = "true" to the meta, replacing any earlier value under that key.
    return prepared.copy(meta = prepared.meta + (IS_TEST to "true"))
  }
}
