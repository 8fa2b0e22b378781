/*
 * Adds build dependencies to a run task. It reads three version settings for the task's working
 * directory, logs them, and turns them into download dependencies. It then returns a copy of the
 * task that carries those dependencies, with their paths recorded in its meta.
 */
package fleet.java.workspace

import fleet.common.settings.querySettingsKey
import fleet.java.common.jpsStandaloneVersionSettingKey
import fleet.java.common.jpsWrapperVersionSettingKey
import fleet.java.common.kotlinVersionSettingKey
import fleet.protocol.run.RunTask
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.RunTaskPreprocessor
import fleet.workspace.run.api.download.constructDownloadDependencies

private val logger: KLogger by lazy { KLoggers.logger {} }

interface BuildJpsDependenciesPreprocessor : RunTaskPreprocessor {

  override suspend fun preprocess(runTask: RunTask): RunTask {
    val kotlinVersion = querySettingsKey(kotlinVersionSettingKey, runTask.workingDir)
    val jpsStandaloneVersion = querySettingsKey(jpsStandaloneVersionSettingKey, runTask.workingDir)
    val jpsWrapperVersion = querySettingsKey(jpsWrapperVersionSettingKey, runTask.workingDir)

    logger.info {
      """
        JPS build dependencies:
         - Kotlin: $kotlinVersion
         - jps-standalone: $jpsStandaloneVersion
         - jps-wrapper: $jpsWrapperVersion
      """.trimIndent()
    }

    // The zip below pairs names with paths by position, so these three arguments must stay in the
    // same order as the name list there.
    val (buildDependencies, paths) = constructDownloadDependencies(
      runTask.workingDir,
      kotlinForIdeDependency(kotlinVersion),
      jpsStandaloneDependency(jpsStandaloneVersion),
      jpsWrapperDependency(jpsWrapperVersion)
    )

    // Existing dependencies and meta are kept. Added meta pairs replace any entry with the same
    // key, and zip stops at the shorter list, so a name without a path is dropped.
    return runTask.copy(
      dependencies = runTask.dependencies + buildDependencies,
      meta =
        runTask.meta +
          ("JAVA_EXPAND_DOWNLOADS_META_KEY" to "yes") +
          listOf(KOTLIN_FOR_IDE_NAME, JPS_STANDALONE_NAME, JPS_WRAPPER_NAME).zip(paths)
    )
  }
}
