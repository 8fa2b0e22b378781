/*
 * Tests how the java.home meta of a project root is chosen. The first test runs the start as a
 * child process with JAVA_HOME, a finder folder property and a jenv setup. The others call
 * updateDetectedJavaRuntimes and updateJavaRuntimesFromSettings on roots created directly in the
 * store. projectRoot, runtime and javaHome build the roots and runtimes and read back the detected
 * base value. @BeforeTest deletes every DetectedJavaRuntimeEntity, so one test's detections don't
 * carry over into the next.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.ProjectRootId
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.common.project.overrideMeta
import fleet.java.protocol.withJavaVersion
import fleet.kernel.change
import fleet.kernel.waitForNotNullWithTimeout
import fleet.plugins.smartMode.workspace.localFileAddress
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.toolchain.protocol.toToolchainDescriptor
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JdkDetectionTest {
  /**
   * The same configurator id is passed to every update and override in these tests.
   */
  private val configuratorId = ConfiguratorId("intellij")

  @Test
  fun `the start prints the JDK from JAVA_HOME, else the finder's highest, and jenv's over both`() {
    val jdks = tempDir()
    val jdk17 = fakeJdk(File(jdks, "jdk17"), "17.0.2").canonicalPath
    val finderFolder = File(jdks, "finder").apply { fakeJdk(File(this, "jdk11"), "11.0.2"); fakeJdk(File(this, "jdk21"), "21.0.1") }
    val workspace = tempDir().also { intellijProject(it, sources = mapOf("app/Main.java" to MAIN_JAVA)) }

    // The finder is pointed at a folder that does not exist, leaving JAVA_HOME as the only source.
    // The assertion stops after the version because the rest of the line is not fixed.
    val (_, fromJavaHome) = runExample(workspace.path, environment = mapOf("JAVA_HOME" to jdk17), properties = mapOf("fleet.jdk.finder.path" to File(jdks, "none").path))
    assertContains(fromJavaHome, "java.home: $jdk17 (Java 17.0.2")

    val finder = mapOf("fleet.jdk.finder.path" to finderFolder.path)
    // A null value removes JAVA_HOME from the child's environment. The finder folder holds 11.0.2
    // and 21.0.1, and 21.0.1 is expected as the highest.
    val (_, fromFinder) = runExample(workspace.path, environment = mapOf("JAVA_HOME" to null), properties = finder)
    assertContains(fromFinder, "java.home: ${File(finderFolder, "jdk21").canonicalPath} (Java 21.0.1")

    val jenvRoot = File(jdks, "jenv/versions").apply { mkdirs() }
    // jenv/versions/17 is a symlink to the 17.0.2 JDK, and .java-version names "17", so jenv's
    // choice must win over the finder's 21.
    java.nio.file.Files.createSymbolicLink(File(jenvRoot, "17").toPath(), File(jdk17).toPath())
    File(workspace, ".java-version").writeText("17\n")
    // The stubs folder, relative to the working directory, goes first on the child's PATH.
    val path = File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH")
    val (exitCode, fromJenv) = runExample(workspace.path, environment = mapOf("JAVA_HOME" to null, "PATH" to path, "JENV_ROOT" to jenvRoot.parent), properties = finder)
    assertContains(fromJenv, "java.home: $jdk17 (Java 17, 17, set by jenv)")
    assertEquals(0, exitCode)
  }

  private fun projectRoot(dir: File = tempDir()) = runBlocking {
    change {
      new(SharedProjectRootEntity::class) {
        fileAddress = localFileAddress(dir.toPath())
        id = ProjectRootId(dir.path)
      }
    }
  }

  /**
   * The home defaults to a fresh fake JDK so its path exists. The version goes into the
   * properties, and the name is "JDK <version>".
   */
  private fun runtime(version: String, home: File = fakeJdk(tempDir(), version)) =
    ToolchainDescription(localFileAddress(home.toPath()), "JDK $version", ToolchainDescription.emptyProperties.withJavaVersion(version))

  /**
   * Only baseValue is read, so these checks see the detected value, not an override.
   */
  private fun javaHome(root: SharedProjectRootEntity) = lookupSharedProjectRootMeta(root, "java.home")?.baseValue?.toToolchainDescriptor()

  @BeforeTest
  fun forgetDetectedRuntimes() = runBlocking {
    change { byEntityType<DetectedJavaRuntimeEntity>().forEach { delete(it) } }
  }

  @Test
  fun `a jenv runtime overrides the detected default, before and after other sources`() = runBlocking {
    val root = projectRoot()
    val backend = ToolchainProviderId("JDK backend detector")
    val jenv = runtime("17")
    // The jenv runtime is added after the backend's 21 with overrideDefault, and the backend's
    // later 25 must still not replace it.
    updateDetectedJavaRuntimes(root, configuratorId, backend, runtime("21"))
    updateDetectedJavaRuntimes(root, configuratorId, ToolchainProviderId("Jenv JDK detector"), jenv, overrideDefault = true)
    assertEquals(jenv, javaHome(root))
    updateDetectedJavaRuntimes(root, configuratorId, backend, runtime("25"))
    assertEquals(jenv, javaHome(root))
  }

  @Test
  fun `without a default the highest version of all runtimes is chosen`() = runBlocking {
    val root = projectRoot()
    val highest = runtime("11.0.10")
    // With no default, 11.0.10 must win. That needs a numeric comparison per component: as
    // strings, "9" would be highest and "11.0.9" would sort above "11.0.10".
    updateDetectedJavaRuntimes(root, configuratorId, ToolchainProviderId("some"), null, listOf(runtime("1.8.0"), runtime("11.0.9"), highest, runtime("9")))
    assertEquals(highest, javaHome(root))
  }

  @Test
  fun `an overridden java home is reset when its path does not exist, kept when it does`() = runBlocking {
    val root = projectRoot()
    val existing = runtime("17")
    root.overrideMeta("java.home", existing.toJsonElement(), configuratorId)
    updateDetectedJavaRuntimes(root, configuratorId, ToolchainProviderId("some"), runtime("21"))
    assertEquals(existing.toJsonElement(), lookupSharedProjectRootMeta(root, "java.home")?.overriddenValue)

    // runtime is given a home that is never created, so the overridden path does not exist and the
    // override is expected to be cleared.
    root.overrideMeta("java.home", runtime("17", File(tempDir(), "gone")).toJsonElement(), configuratorId)
    updateDetectedJavaRuntimes(root, configuratorId, ToolchainProviderId("some"), runtime("21"))
    assertNull(lookupSharedProjectRootMeta(root, "java.home")?.overriddenValue)
  }

  @Test
  fun `the runtimes of the project settings are mirrored as the settings provider's`() = runBlocking {
    val dir = tempDir()
    val jdk = fakeJdk(File(dir, "jdk"), "17.0.2")
    File(dir, ".fleet").mkdirs()
    // The second runtime points at a missing path and has no name; only "Mine" is expected, with
    // its java.version read from the fake JDK's release file.
    File(dir, ".fleet/settings.json").writeText("""{"java.runtimes": [{"path": "${jdk.path}", "name": "Mine"}, {"path": "${dir.path}/gone"}]}""")
    val root = projectRoot(dir)
    val job = launch { updateJavaRuntimesFromSettings(root) }
    val mirrored = waitForNotNullWithTimeout {
      byEntityType<SharedRuntimeEntity>().firstOrNull { it.provider == javaRuntimeSettingsProviderId && it.projectRootUid == root.uid }
    }
    // runBlocking waits for its children, so the launched update must be cancelled once the mirror
    // appears, or the test would not end.
    job.cancel()
    assertEquals(listOf("Mine" to mapOf("java.version" to "17.0.2")), mirrored.runtimes.map { it.realName to it.properties })
  }
}
