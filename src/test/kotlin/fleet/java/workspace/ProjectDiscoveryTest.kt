/*
 * Checks that openWorkspace returns only folders that hold an IntelliJ project with a Java module
 * and a source folder, and that start returns code 2 when no folder is given.
 */
package fleet.java.workspace

import fleet.java.example.start
import fleet.kernel.plugins.Plugins
import fleet.plugins.smartMode.workspace.localFileAddress
import fleet.plugins.smartMode.workspace.openWorkspace
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class ProjectDiscoveryTest {
  @Test
  fun `a project with a Java module and a source folder is found, one without a source folder is not`() = runBlocking {
    Plugins.load(JavaWorkspacePlugin())
    val workspace = tempDir()
    val withSources = intellijProject(File(workspace, "a"), sources = mapOf("app/Main.java" to MAIN_JAVA))
    // Folder b has a module with no source folder, and c is empty; neither may become a root.
    intellijProject(File(workspace, "b"), module = "doc", sourceRoots = false)
    File(workspace, "c").mkdirs()

    val roots = openWorkspace(workspace.toPath()).map { it.fileAddress }

    assertEquals(listOf(localFileAddress(withSources.toPath())), roots)
  }

  @Test
  fun `the start without a folder gives its usage`() = runBlocking {
    assertEquals(2, start(emptyList()))
    assertEquals(2, start(listOf("--debug")))
  }
}
