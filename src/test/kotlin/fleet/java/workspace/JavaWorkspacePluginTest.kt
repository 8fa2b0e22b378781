/*
 * Checks that loading JavaWorkspacePlugin puts the expected extension entities into the store:
 * launchers by task type, preprocessors as (type, class, order) triples, output processors by
 * type, and exactly one project configurator. Each expected class is a generated registrar
 * implementation, so the test compares concrete classes rather than interfaces.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.java.protocol.JavaSourceRunTask
import fleet.java.protocol.JpsAppRunTask
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsTestRunTask
import fleet.kernel.plugins.Plugins
import fleet.plugins.smartMode.workspace.ProjectConfiguratorEntity
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class JavaWorkspacePluginTest {
  @Test
  fun `the plug-in loads its extensions through their generated registrars`() {
    Plugins.load(JavaWorkspacePlugin())

    // associate keeps the last launcher for each type. The map therefore checks which class serves
    // each type, but not that a type has only one launcher.
    val launchers = byEntityType<RunTaskLauncher>().associate { it.type to it::class }
    assertEquals(mapOf(
      JpsBuildRunTask.TYPE to JpsBuildLauncherGeneratedImpl::class,
      JpsAppRunTask.TYPE to JpsAppLauncherGeneratedImpl::class,
      JpsTestRunTask.TYPE to JpsTestLauncherGeneratedImpl::class,
      JavaSourceRunTask.TYPE to JavaSourceLauncherGeneratedImpl::class,
    ), launchers)

    // A set of triples is used because one preprocessor class, such as the dependency-building
    // one, is registered for several task types. The order (2 or null) is part of each expected
    // entry.
    val preprocessors = byEntityType<RunTaskPreprocessor>().map { Triple(it.type, it::class, it.order) }.toSet()
    assertEquals(setOf(
      Triple(JpsBuildRunTask.TYPE, BuildJpsDependenciesPreprocessorGeneratedImpl::class, null),
      Triple(JpsAppRunTask.TYPE, JpsAppRunPreprocessorGeneratedImpl::class, 2),
      Triple(JpsAppRunTask.TYPE, JpsAppLauncherDebugPreprocessorGeneratedImpl::class, null),
      Triple(JpsAppRunTask.TYPE, BuildJpsDependenciesPreprocessorGeneratedImpl::class, null),
      Triple(JavaSourceRunTask.TYPE, JavaSourceRunPreprocessorGeneratedImpl::class, 2),
      Triple(JavaSourceRunTask.TYPE, JpsAppLauncherDebugPreprocessorGeneratedImpl::class, null),
      Triple(JpsTestRunTask.TYPE, JvmTestPreprocessorGeneratedImpl::class, 2),
      Triple(JpsTestRunTask.TYPE, JpsAppLauncherDebugPreprocessorGeneratedImpl::class, null),
      Triple(JpsTestRunTask.TYPE, BuildJpsDependenciesPreprocessorGeneratedImpl::class, null),
    ), preprocessors)

    val outputProcessors = byEntityType<RunTaskOutputProcessor>().associate { it.type to it::class }
    // ALL_RUN_CONFIGURATIONS is a task type value of its own, under which the app-started
    // processor is registered instead of under one task type.
    assertEquals(mapOf(
      JpsBuildRunTask.TYPE to BuildWriteClassesOutputProcessorGeneratedImpl::class,
      ALL_RUN_CONFIGURATIONS to WaitForAppStartedOutputProcessorGeneratedImpl::class,
    ), outputProcessors)

    // single() fails on zero configurators as well as on more than one.
    assertIs<JpsProjectConfiguratorGeneratedImpl>(byEntityType<ProjectConfiguratorEntity>().single())
  }
}
