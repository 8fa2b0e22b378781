/*
 * Test helpers: writers for an IntelliJ project layout and for fake JDK homes, fresh temp folders,
 * a runner that starts the example's main in a child JVM, and builders for run tasks and stdout
 * text.
 */
package fleet.java.workspace

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Writes an IntelliJ project with one module: its `src` (and `test`, when given) Java files by relative path. */
fun intellijProject(dir: File, module: String = "app", sources: Map<String, String> = emptyMap(), tests: Map<String, String> = emptyMap(), sourceRoots: Boolean = true): File {
  File(dir, ".idea").mkdirs()
  // ${'$'} writes a literal dollar sign inside the raw string, so the file holds $PROJECT_DIR$ and
  // $MODULE_DIR$ macros.
  File(dir, ".idea/modules.xml").writeText("""
    <project version="4"><component name="ProjectModuleManager"><modules>
      <module fileurl="file://${'$'}PROJECT_DIR${'$'}/$module/$module.iml" filepath="${'$'}PROJECT_DIR${'$'}/$module/$module.iml" />
    </modules></component></project>
  """.trimIndent())
  // With sourceRoots false the content has no source folder. The test folder is added only when
  // tests are given.
  val folders = if (!sourceRoots) "" else """<sourceFolder url="file://${'$'}MODULE_DIR${'$'}/src" isTestSource="false" />""" +
    (if (tests.isEmpty()) "" else """<sourceFolder url="file://${'$'}MODULE_DIR${'$'}/test" isTestSource="true" />""")
  File(dir, "$module/$module.iml").apply { parentFile.mkdirs() }.writeText("""
    <module type="JAVA_MODULE" version="4"><component name="NewModuleRootManager">
      <content url="file://${'$'}MODULE_DIR${'$'}">$folders</content>
    </component></module>
  """.trimIndent())
  sources.forEach { (path, text) -> File(dir, "$module/src/$path").apply { parentFile.mkdirs() }.writeText(text) }
  tests.forEach { (path, text) -> File(dir, "$module/test/$path").apply { parentFile.mkdirs() }.writeText(text) }
  return dir
}

/** A JDK home for the finder and the meta: a `release` with [version] and a `bin/java` script. */
fun fakeJdk(dir: File, version: String, java: String = "exec java \"$@\""): File {
  File(dir, "bin").mkdirs()
  // The release file gives the version, for example JAVA_VERSION="17.0.2".
  File(dir, "release").writeText("JAVA_VERSION=\"$version\"\n")
  // By default the script runs the java found on PATH with all its arguments; tests pass a
  // different line to echo instead.
  File(dir, "bin/java").apply { writeText("#!/bin/sh\n$java\n") }.setExecutable(true)
  return dir
}

fun tempDir(): File = Files.createTempDirectory("fleet-test").toFile()

/** Runs the example, the program's start, as its own process; returns its exit code and output. */
fun runExample(vararg args: String, environment: Map<String, String?> = emptyMap(), properties: Map<String, String> = emptyMap()): Pair<Int, String> {
  // The child uses the test JVM's own java and class path. Properties go in as -D options before
  // the main class, and args go after it.
  val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path")) +
                properties.map { (key, value) -> "-D$key=$value" } + "fleet.java.example.MainKt" + args
  val process = ProcessBuilder(command).redirectErrorStream(true).apply {
    // A null value removes the variable from the child's environment instead of setting it.
    environment.forEach { (key, value) -> if (value == null) environment().remove(key) else environment()[key] = value }
  }.start()
  // Output is read to its end before waiting, so the child cannot block on a full pipe. Because
  // stderr is merged into it, this holds both streams.
  val output = process.inputStream.readBytes().decodeToString()
  check(process.waitFor(120, TimeUnit.SECONDS)) { "The example did not end: $output" }
  return process.exitValue() to output
}

const val MAIN_JAVA = """
package app;

public class Main {
  public static String greeting() { return "Hello"; }

  public static void main(String[] args) {
    System.out.println(greeting() + " from app with " + String.join(",", args));
    System.exit(args.length);
  }
}
"""

/**
 * Reading ends only when the stdout channel is closed.
 */
suspend fun fleet.workspace.run.api.RunOutput.stdoutText(): String = buildString {
  for (blob in execApiProcess.stdout) append(blob.bytes.decodeToString())
}

/** A run task of [type] in [dir] with the task's [json]. */
fun runTaskOf(type: fleet.protocol.run.TaskType, dir: File, json: String, meta: Map<String, String> = emptyMap(), debug: Boolean = false) =
  fleet.protocol.run.RunTask("test", type, kotlinx.serialization.json.Json.parseToJsonElement(json),
                             fleet.plugins.smartMode.workspace.localFileAddress(dir.toPath()), meta = meta, debugMode = debug)
