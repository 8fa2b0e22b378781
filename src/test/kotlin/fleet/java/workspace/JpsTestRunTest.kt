/*
 * Tests JPS test runs: an end-to-end build and run of a test class that passes or fails, the test
 * preprocessor's meta and debug options, and when a test search is started. The companion init
 * loads the plug-in once for the class, so tests that read extension entities find them.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.java.common.JpsService
import fleet.java.protocol.JpsTestRunTask
import fleet.kernel.plugins.Plugins
import fleet.plugins.smartMode.workspace.openWorkspace
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class JpsTestRunTest {
  companion object {
    init {
      Plugins.load(JavaWorkspacePlugin())
    }
  }

  /**
   * The test class passes when Main.greeting() equals its first argument, and exits with 0 or 1 to
   * match.
   */
  private val testMain = """
    package app;

    public class TestMain {
      public static void main(String[] args) {
        boolean passed = Main.greeting().equals(args[0]);
        System.out.println(passed ? "test passed" : "test failed");
        System.exit(passed ? 0 : 1);
      }
    }
  """.trimIndent()

  @Test
  fun `the start runs a test class built by JPS with tests included`() {
    val workspace = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA), tests = mapOf("app/TestMain.java" to testMain))
    // includeTests makes the build compile the test source folder too.
    assertEquals(0, runExample(workspace.path, "jps-build", """{"module":"app","includeTests":true}""").first)
    // The options carry the test class followed by its argument.
    val (exitCode, output) = runExample(workspace.path, "jps-test", """{"module":"app","options":["app.TestMain","Hello"]}""")
    assertContains(output, "test passed")
    assertEquals(0, exitCode, output)
    val (failedCode, failedOutput) = runExample(workspace.path, "jps-test", """{"module":"app","options":["app.TestMain","Bye"]}""")
    assertContains(failedOutput, "test failed")
    assertNotEquals(0, failedCode)
  }

  @Test
  fun `a test run is marked as a test and, in debug, gets the agent argument first`() = runBlocking {
    val preprocessor = byEntityType<JvmTestPreprocessor>().single()
    val json = """{"module":"app","options":["app.TestMain"]}"""
    val run = preprocessor.preprocess(runTaskOf(JpsTestRunTask.TYPE, tempDir(), json))
    assertEquals("true", run.meta["IS_TEST"])
    // Without debug, the options are left as given.
    assertEquals(listOf("app.TestMain"), run.task.jsonObject["options"]!!.jsonArray.map { it.jsonPrimitive.content })

    val debugRun = preprocessor.preprocess(runTaskOf(JpsTestRunTask.TYPE, tempDir(), json, debug = true))
    val options = debugRun.task.jsonObject["options"]!!.jsonArray.map { it.jsonPrimitive.content }
    // In debug mode a JDWP agent option with suspend=y is put before the test class.
    assertTrue(options.first().startsWith("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address="), options.toString())
    assertEquals("true", debugRun.meta["IS_TEST"])
  }

  @Test
  fun `the test search is started only for a task that carries its id`() = runBlocking {
    val project = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    openWorkspace(project.toPath())
    val jpsService = byEntityType<JpsService>().single()
    // With no searchTestsTaskMetaId in the meta, no search is recorded; with one, its value is
    // added to the service's testSearches.
    runTaskOf(JpsTestRunTask.TYPE, project, "{}").maybeStartSearchingForTests()
    assertEquals(emptyList(), jpsService.testSearches)
    runTaskOf(JpsTestRunTask.TYPE, project, "{}", meta = mapOf("searchTestsTaskMetaId" to "search-1")).maybeStartSearchingForTests()
    assertEquals(listOf("search-1"), jpsService.testSearches)
  }
}
