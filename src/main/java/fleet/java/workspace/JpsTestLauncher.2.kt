package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.RpcResult
import fleet.common.run.api.DebugSupportEntity
import fleet.java.common.JpsService
import fleet.java.common.findProjectRootId
import fleet.java.protocol.JpsTestRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.workspace.createProjectRootSettingsWorker
import fleet.plugins.teamcity.common.teamCityServiceResolvers
import fleet.plugins.teamcity.workspace.withTeamCityTestWorkspaceTools
import fleet.protocol.run.RunTask
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private const val IS_TEST = "IS_TEST"

private val logger: KLogger by lazy { KLoggers.logger { } }

// Starts the test search in the project root that contains the task's working directory,
// if the task carries a search task id.
internal suspend fun RunTask.maybeStartSearchingForTests() {
  val searchingForTestsTaskId = meta["searchTestsTaskMetaId"] ?: return
  val (projectRootId, jpsService) = byEntityType(JpsService::class)
                                      .firstNotNullOfOrNull { jpsService ->
                                        jpsService.findProjectRootId(workingDir)
                                          ?.let {
                                            it to jpsService
                                          }
                                      } ?: return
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
    testNodeReplacer { node ->
      node.attributes["nodeId"]
    }
  }
  teamCityServiceResolvers<JpsService>(JpsTestRunTask.TYPE, requiresSmartMode = true)
}
