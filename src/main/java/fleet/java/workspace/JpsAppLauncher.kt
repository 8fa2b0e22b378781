package fleet.java.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.java.protocol.JpsAppRunTask
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.createJpsRunExtensions() {
  new(JpsAppLauncher::class) {
    type = JpsAppRunTask.TYPE
  }
  new(JpsAppRunPreprocessor::class) {
    type = JpsAppRunTask.TYPE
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
