// Stand-in for part of the Fleet host: the TeamCity test output tools of a run task type, kept as they are given.
package fleet.plugins.teamcity.workspace

import com.jetbrains.rhizomedb.HostEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.TaskType

class TestNode(val attributes: Map<String, String>)

class TeamCityTestToolsEntity : HostEntity() {
  lateinit var type: TaskType
  var parsesTestOutput = false
  var testNodeReplacer: ((TestNode) -> String?)? = null

  fun testOutputParser(enabled: Boolean) {
    parsesTestOutput = enabled
  }

  fun testNodeReplacer(replacer: (TestNode) -> String?) {
    testNodeReplacer = replacer
  }
}

fun ContributionScope.withTeamCityTestWorkspaceTools(type: TaskType, configure: TeamCityTestToolsEntity.() -> Unit) {
  new(TeamCityTestToolsEntity::class) {
    this.type = type
    configure()
  }
}
