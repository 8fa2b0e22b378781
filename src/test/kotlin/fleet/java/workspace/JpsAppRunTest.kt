/*
 * Runs the start end to end for a JPS build followed by an application run, for a run of an
 * unknown module, and for a single Java source file. It also checks directly how addToCp rewrites
 * a task's JVM options.
 */
package fleet.java.workspace

import fleet.java.protocol.JpsAppRunTask
import fleet.java.protocol.JvmSourceSetId
import fleet.plugins.smartMode.workspace.localFileAddress
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class JpsAppRunTest {
  @Test
  fun `the start runs an application built by JPS with its arguments and exit code`() {
    val workspace = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    // The build must come first, because jps-run runs the classes it writes.
    assertEquals(0, runExample(workspace.path, "jps-build", """{"module":"app"}""").first)
    val (exitCode, output) = runExample(workspace.path, "jps-run", """{"module":"app","mainClass":"app.Main","args":["a","b"]}""")
    assertContains(output, "Hello from app with a,b")
    // MAIN_JAVA exits with its argument count, so the two arguments a and b give exit code 2.
    assertEquals(2, exitCode, output)
  }

  @Test
  fun `the start fails the run when the module's class path can't be had`() {
    val workspace = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    val (exitCode, output) = runExample(workspace.path, "jps-run", """{"module":"nope","mainClass":"app.Main"}""")
    assertContains(output, "Module 'nope' is not found")
    assertContains(output, "Run failed: FAILED")
    // The failed run makes start print the run node's status and return 1.
    assertEquals(1, exitCode)
  }

  @Test
  fun `the start runs one Java source file`() {
    val workspace = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    // Hello.java sits at the workspace root, outside the module, and sourceFile is given relative
    // to that working directory.
    File(workspace, "Hello.java").writeText("public class Hello { public static void main(String[] a) { System.out.println(\"Hello \" + a[0]); } }")
    val (exitCode, output) = runExample(workspace.path, "java-source", """{"sourceFile":"Hello.java","args":["x"]}""")
    assertContains(output, "Hello x")
    assertEquals(0, exitCode, output)
  }

  @Test
  fun `the class path joins an existing class path or module path, else comes first`() = runBlocking {
    val dir = localFileAddress(tempDir().toPath())
    fun task(vararg options: String) = JpsAppRunTask(JvmSourceSetId("app"), "app.Main", options.toList())
    // With no class path option, "-cp out" is put first. An existing "-classpath lib" keeps its
    // spelling and place and becomes "lib:out". When the third argument is true, the module path
    // "-p mods" gets the entry instead. A blank entry leaves the options unchanged.
    assertEquals(listOf("-cp", "out", "-ea"), task("-ea").addToCp("out", dir, false).options)
    assertEquals(listOf("-ea", "-classpath", "lib:out"), task("-ea", "-classpath", "lib").addToCp("out", dir, false).options)
    assertEquals(listOf("-cp", "lib", "-p", "mods:out"), task("-cp", "lib", "-p", "mods").addToCp("out", dir, true).options)
    assertEquals(listOf("-cp", "lib:out", "-p", "mods"), task("-cp", "lib", "-p", "mods").addToCp("out", dir, false).options)
    assertEquals(listOf("-ea"), task("-ea").addToCp(" ", dir, true).options)
  }
}
