/*
 * Debugs a Java source run and an application run end to end through the start's --debug mode. It
 * also drives the app-started output processor directly, feeding it stdout channels built by
 * output(). Sessions and backends created in the shared store are deleted at the end of the test
 * that made them, because the last test expects no debug sessions at all.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.exec.ExecApiProcess
import fleet.common.debug.DebugBackendService
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.RunNodeEntity
import fleet.java.protocol.JavaSourceRunTask
import fleet.java.protocol.JvmDebugConfiguration
import fleet.kernel.change
import fleet.kernel.plugins.Plugins
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame

class JvmDebugTest {
  companion object {
    init {
      Plugins.load(JavaWorkspacePlugin())
    }
  }

  private fun assertDebugged(output: String, programOutput: String) {
    // The port is taken from the JVM's JDWP listening line and must match the one in the start's
    // "Debug session created" line.
    val port = Regex("Listening for transport dt_socket at address: (\\d+)").find(output)?.groupValues?.get(1)
    assertContains(output, "Debug session created: jvm at port $port")
    assertContains(output, programOutput)
    assertContains(output, "Process finished with exit code 0")
  }

  @Test
  fun `the start debugs a Java source run and an application run to their end`() {
    val workspace = intellijProject(tempDir(), sources = mapOf("app/Main.java" to MAIN_JAVA))
    File(workspace, "Hello.java").writeText("public class Hello { public static void main(String[] a) { System.out.println(\"Hello \" + a[0]); } }")
    val (sourceExitCode, sourceOutput) = runExample(workspace.path, "java-source", """{"sourceFile":"Hello.java","args":["x"]}""", "--debug")
    assertDebugged(sourceOutput, "Hello x")
    assertEquals(0, sourceExitCode)

    assertEquals(0, runExample(workspace.path, "jps-build", """{"module":"app"}""").first)
    val (appExitCode, appOutput) = runExample(workspace.path, "jps-run", """{"module":"app","mainClass":"app.Main"}""", "--debug")
    assertDebugged(appOutput, "Hello from app with")
    assertEquals(0, appExitCode)
  }

  /**
   * The processor is looked up again on each access instead of being kept.
   */
  private val processor get() = byEntityType<WaitForAppStartedOutputProcessor>().single()

  private suspend fun output(vararg lines: String): RunOutput {
    // An unlimited channel lets every line be sent before anyone reads. Closing it, and closing
    // stderr empty, lets readers reach the end.
    val stdout = Channel<Blob>(Channel.UNLIMITED)
    lines.forEach { stdout.send(Blob("$it\n".encodeToByteArray())) }
    stdout.close()
    return RunOutput(change { RunNodeEntity(this, "run") }, ExecApiProcess(stdout, Channel<Blob>().also { it.close() }))
  }

  private val listening = "Listening for transport dt_socket at address: "

  @Test
  fun `the first port starts a debug session, a new one attaches, a port seen before is passed over`() = runBlocking {
    val backend = change { new(DebugBackendService::class) {} }
    // The task is marked for auto-attach, and a debug backend exists; the processor acts only when
    // both hold.
    val runTask = runTaskOf(JavaSourceRunTask.TYPE, tempDir(), "{}").withJvmAutoAttach()
    val previous = output("${listening}1000", "${listening}1000", "program", "${listening}1001")
    val processed = processor.processOutput(runTask, previous).output
    // The output passes through in full, including the repeated listening line.
    assertEquals("${listening}1000\n${listening}1000\nprogram\n${listening}1001\n", processed.stdoutText())

    val sessions = byEntityType<DebugSessionEntity>()
    // Sessions are made for 1000 and 1001 only, so the second 1000 is passed over. The first
    // session is tied to the run node, while the later one attaches with no run node.
    assertEquals(listOf(1000, 1001), sessions.map { Json.decodeFromJsonElement(JvmDebugConfiguration.serializer(), it.configuration).address.port })
    assertSame(previous.runNodeEntity, sessions[0].runNode)
    assertNull(sessions[1].runNode)
    change { (sessions + backend).forEach { delete(it) } }
  }

  @Test
  fun `a run not marked for auto-attach, or with no debug backend, passes through untouched`() = runBlocking {
    val unmarked = output("${listening}1000")
    val runTask = runTaskOf(JavaSourceRunTask.TYPE, tempDir(), "{}")
    val backend = change { new(DebugBackendService::class) {} }
    // For an unmarked task, or a marked one with no backend, the very same RunOutput object is
    // returned.
    assertSame(unmarked, processor.processOutput(runTask, unmarked).output)
    change { delete(backend) }
    val marked = output("${listening}1000")
    assertSame(marked, processor.processOutput(runTask.withJvmAutoAttach(), marked).output)
    assertEquals(emptyList(), byEntityType<DebugSessionEntity>())
  }
}
