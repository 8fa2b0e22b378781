/*
 * Builds with JPS end to end, then checks the build's output processing and its command line using
 * fake JDKs whose bin/java script prints text instead of running. The companion opens one project
 * root for the whole class. Before loading the plug-in it points detection at an empty finder
 * folder and a 1.8.0 fake java home. buildWith overrides that root's java.home and returns the
 * build's stdout, so each call replaces the JDK set by the previous one. Entities a test adds to
 * the shared store, such as the debug session, are deleted afterwards where later builds would see
 * them.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.api.exec.ExecApiProcess
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.overrideMeta
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.jvmDebuggerId
import fleet.java.protocol.withJavaVersion
import fleet.kernel.change
import fleet.kernel.plugins.Plugins
import fleet.kernel.waitForNotNullWithTimeout
import fleet.plugins.smartMode.workspace.localFileAddress
import fleet.plugins.smartMode.workspace.openWorkspace
import fleet.rpc.core.Blob
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.runTask
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class JpsBuildTest {
  companion object {
    private val project = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    /**
     * The system properties are set before the plug-in loads and the workspace opens, so detection
     * reads them. single() requires exactly one root.
     */
    private val root: SharedProjectRootEntity = runBlocking {
      // a detection that sees no JDK but an old one, so that the java.home set below decides the build's JDK
      System.setProperty("fleet.jdk.finder.path", tempDir().path)
      System.setProperty("fleet.java.home", fakeJdk(tempDir(), "1.8.0").path)
      Plugins.load(JavaWorkspacePlugin())
      openWorkspace(project.toPath()).single()
    }
  }

  /**
   * A class path provider is an entity in the store. Its order, set when the entity is created,
   * decides where its entries go.
   */
  class LastProvider : HostEntity(), JpsBuildAdditionalClasspathProvider {
    override var order: Int? = null
    override suspend fun getAdditionalClasspathEntries(runTask: JpsBuildRunTask, meta: Map<String, String>) = listOf("/last")
  }

  class FirstProvider : HostEntity(), JpsBuildAdditionalClasspathProvider {
    override var order: Int? = null
    override suspend fun getAdditionalClasspathEntries(runTask: JpsBuildRunTask, meta: Map<String, String>) = listOf("/first")
  }

  @Test
  fun `the start builds a module into out production, and fails with the compiler's message on a syntax error`() {
    val workspace = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    val (exitCode, output) = runExample(workspace.path, "jps-build", """{"module":"app"}""")
    assertEquals(0, exitCode, output)
    // Classes land under out/production/<module>, then the package path.
    assertTrue(File(workspace, "out/production/app/app/Main.class").isFile)
    assertContains(output, "Compiling module app")
    // Progress markers must not reach the printed output.
    assertFalse(output.contains("[Progress"))

    File(workspace, "app/src/app/Broken.java").writeText("package app; class Broken { void f() { int x = } }")
    val (failedCode, failedOutput) = runExample(workspace.path, "jps-build", """{"module":"app"}""")
    assertNotEquals(0, failedCode)
    assertContains(failedOutput, "Broken.java:1: error:")
  }

  private suspend fun buildWith(javaHome: ToolchainDescription): String {
    root.overrideMeta("java.home", javaHome.toJsonElement(), JPS_PROJECT_CONFIGURATOR_ID)
    return runTask(runTaskOf(JpsBuildRunTask.TYPE, project, """{"module":"app"}""")).stdoutText()
  }

  private fun jdk(version: String, java: String) =
    ToolchainDescription(localFileAddress(fakeJdk(tempDir(), version, java).toPath()), "JDK $version",
                         ToolchainDescription.emptyProperties.withJavaVersion(version))

  /**
   * This bin/java prints its own arguments, so a build with it returns the command line it was
   * started with.
   */
  private val echoJdk = jdk("17", "echo \"$@\"")

  @Test
  fun `progress is cut from the build output, blank and repeated lines are dropped`() = runBlocking {
    val processor = byEntityType<BuildWriteClassesOutputProcessor>().single()
    val stdout = Channel<Blob>(Channel.UNLIMITED)
    // The marker "[Progress = 0.5]" is split across two blobs, so the processor must join chunks
    // before cutting it. The repeated "same" and the blank line are dropped, leaving
    // "Compiling\nsame\ndone\n", and the cut marker becomes a progress ratio of 0.5.
    listOf("[Progress = 0.", "5] Compiling\nsame\n", "same\n", "\n", "done\n").forEach { stdout.send(Blob(it.encodeToByteArray())) }
    stdout.close()
    val node = change { RunNodeEntity(this, "build") }
    val output = processor.processOutput(runTaskOf(JpsBuildRunTask.TYPE, project, "{}"),
                                         RunOutput(node, ExecApiProcess(stdout, Channel<Blob>().also { it.close() })))
    assertEquals("Compiling\nsame\ndone\n", output.output.stdoutText())
    waitForNotNullWithTimeout { byEntityType<ProgressOutputEntity>().firstOrNull { it.ratio == 0.5f } }
    // The lambda ends with Unit so that runBlocking, and with it the test function, returns Unit
    // instead of the found entity.
    Unit
  }

  @Test
  fun `a JDK older than 11 gives the guidance text in place of the class version error`() = runBlocking {
    // This java prints the error that a pre-11 JVM gives for the build's class.
    val oldJdk = jdk("1.8.0", "echo 'Exception in thread \"main\" java.lang.UnsupportedClassVersionError: jps/wrapper/MainKt'")
    val output = buildWith(oldJdk)
    assertContains(output, "Build is started with unsupported version of java.")
    assertFalse(output.contains("UnsupportedClassVersionError"))
  }

  @Test
  fun `additional class path providers come on the class path by their order`() = runBlocking {
    change {
      // The providers are created in the reverse of their order, so the expected ":/first:/last"
      // shows that entries are sorted by order, not by creation.
      new(LastProvider::class) { order = 2 }
      new(FirstProvider::class) { order = 1 }
    }
    val arguments = buildWith(echoJdk).trim().split(" ")
    // The echoed line is split on spaces. The entry after "-cp" holds the class path, and the last
    // argument is the build's main class.
    assertTrue(arguments[arguments.indexOf("-cp") + 1].endsWith(":/first:/last"), arguments.toString())
    assertEquals("jps.wrapper.MainKt", arguments.last())
  }

  @Test
  fun `the build is given a generated files path only while a JVM debug session is open`() = runBlocking {
    assertFalse(buildWith(echoJdk).contains("-Dbuild.generatedFilesFilePath="))
    val session = change {
      new(DebugSessionEntity::class) {
        debuggerId = jvmDebuggerId
        configuration = JsonNull
      }
    }
    assertContains(buildWith(echoJdk), "-Dbuild.generatedFilesFilePath=")
    // The session is deleted so that later builds in the shared store don't get the generated
    // files path.
    change { delete(session) }
  }
}
