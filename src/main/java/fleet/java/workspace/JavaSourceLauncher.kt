package fleet.java.workspace

import fleet.common.run.api.DebugSupportEntity
import fleet.java.protocol.JavaSourceRunTask
import fleet.kernel.plugins.ContributionScope

fun ContributionScope.createJavaRunExtensions() {
  new(JavaSourceLauncher::class) {
    this.type = JavaSourceRunTask.TYPE
  }
  new(JavaSourceRunPreprocessor::class) {
    this.type = JavaSourceRunTask.TYPE
    this.order = 2
  }
  new(JpsAppLauncherDebugPreprocessor::class) {
    this.type = JavaSourceRunTask.TYPE
  }
  new(DebugSupportEntity::class) {
    this.type = JavaSourceRunTask.TYPE
  }
}
