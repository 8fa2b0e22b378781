/*
 * Resolves a module's runtime classpath and a Java executable for JVM run tasks, and adds
 * classpaths to app and test run options. getRuntimeClasspathOrFailureOutput asks the backend
 * first. If that yields null, it runs a JPS build that writes the classpath to a temp file, reads
 * the file back and deletes the temp dir. Any exception becomes an empty classpath plus a
 * RunOutput with a failed run node whose stdout carries the message. findJavaExecutablePath builds
 * on findJavaHome, which prefers the project's runtime descriptor over the host's JAVA_HOME.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.delete
import fleet.api.getEnvironment
import fleet.api.getPathSeparator
import fleet.api.ioException
import fleet.api.isWindows
import fleet.api.lines
import fleet.api.readFile
import fleet.api.exec.ExecApiProcess
import fleet.common.FsService
import fleet.common.fs.fsService
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.projectDir
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.java.common.addToCp
import fleet.java.common.getRuntimeClasspathFromBackend
import fleet.java.protocol.JpsAppRunTask
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.JpsTestRunTask
import fleet.java.protocol.JvmSourceSetId
import fleet.kernel.change
import fleet.kernel.waitForNotNullWithTimeout
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.util.logging.KLogger
import fleet.workspace.run.api.RunOutput
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow

/**
 * Add [classpath] to cp/mp option if needed
 */
suspend fun JpsAppRunTask.addToCp(
    classpath: String,
    workingDir: FileAddress,
    useModulePath: Boolean
): JpsAppRunTask {
    // An empty or whitespace-only classpath returns the same task, so no empty cp/mp entry is
    // added.
    if (classpath.isBlank()) {
        return this
    } else {
        return copy(options = options.addToCp(classpath, workingDir, useModulePath))
    }
}

/**
 * Add [classpath] to cp/mp option if needed
 */
suspend fun JpsTestRunTask.addToCp(
    classpath: String,
    workingDir: FileAddress,
    useModulePath: Boolean
): JpsTestRunTask {
    // Same rule as for app tasks: a blank classpath leaves the test task unchanged.
    if (classpath.isBlank()) {
        return this
    } else {
        return copy(options = options.addToCp(classpath, workingDir, useModulePath))
    }
}

/**
 * Get classpath for [module]
 * or error RunOutput in case of failure
 */
suspend fun getRuntimeClasspathOrFailureOutput(
    module: JvmSourceSetId,
    includeTests: Boolean,
    runTask: RunTask
): Pair<String, RunOutput?> {
    val workingDir = runTask.workingDir
    // The backend lookup uses the project root when the run task has one, and falls back to the
    // working dir otherwise.
    val projectRoot = projectDir(runTask) ?: workingDir
    // This wait sits outside the try, so anything it raises is not turned into a failure
    // RunOutput.
    val fsService = waitForNotNullWithTimeout { fsService(workingDir) }
    return try {
        val runtimeClasspath = getRuntimeClasspathFromBackend(projectRoot, module, includeTests)
        if (runtimeClasspath != null) {
            // Entries are joined with the host OS's separator, e.g. ["a.jar", "b.jar"] becomes
            // "a.jar:b.jar" on Unix-like hosts and "a.jar;b.jar" on Windows.
            Pair(runtimeClasspath.joinToString(getPathSeparator(fsService.os)), null)
        } else {
            Pair(getRuntimeClasspathFromJpsWrapper(workingDir, module, includeTests, fsService, runTask), null)
        }
    }
    catch (e: Exception) {
        // The node is created and set to FAILED inside a DB change, so the failure appears as a
        // run node.
        val failedNode = change { RunNodeEntity(this, runTask.title).apply {
            status = RunNodeStatus.FAILED
        } }
        Pair("", RunOutput(
            output = failedNode,
            ExecApiProcess(
                // stdout carries the failure message, stderr stays empty
                Channel<Blob>(Channel.BUFFERED).also { channel ->
                    e.message?.let { channel.send(Blob(it.encodeToByteArray())) }
                    // Closing after the single send ends the stream for readers, and the buffered
                    // capacity lets the send complete with no reader attached.
                    channel.close()
                },
                Channel<Blob>().also { it.close() },
            ),
        ))
    }
}

private suspend fun getRuntimeClasspathFromJpsWrapper(
    workingDir: FileAddress,
    module: JvmSourceSetId,
    includeTests: Boolean,
    fsService: FsService,
    runTask: RunTask,
): String {
    // The cast fails if the launcher registered for the JPS build type is not a JpsBuildLauncher.
    val launcher = lookupOne(BuildExtensionsGetRuntimeClasspathFromJpsWrapperJpsBuildLauncherClosure, JpsBuildRunTask.TYPE) as JpsBuildLauncher
    val tmpDir = fsService.createTempDir()
    val cpTxtFile = tmpDir.child("classpath.txt")
    // The build is expected to write the classpath into cpTxtFile, which is read after the process
    // exits.
    val runOutput = launcher.buildClasspathFile(workingDir, cpTxtFile, JpsBuildRunTask(module.id, includeTests = includeTests), runTask)
    val stdOut = mutableListOf<String>()
    // Stdout is drained fully before stderr, and both are kept as lines for the error message.
    runOutput.execApiProcess.stdout.consumeAsFlow().lines().collect {
        stdOut.add(it)
        logger.debug(it)
    }
    val stdErr = mutableListOf<String>()
    runOutput.execApiProcess.stderr.consumeAsFlow().lines().collect {
        stdErr.add(it)
        logger.warn(it)
    }
    // The process must exit before the file is read, so the classpath file is complete.
    runOutput.execApiProcess.waitFor()
    val result = fsService.readFile(cpTxtFile)
    // The temp dir is removed before the result is checked, so it is also removed when the read
    // failed.
    fsService.delete(tmpDir)
    return when (result) {
        is RpcResult.Failure -> {
            val message = buildString {
                    // The failure message embeds the JPS stdout, and appends stderr only when it
                    // has non-blank text.
                    append("Unable to read cp file. JPS process output: ${stdOut.joinToString("\n") }\n")
                    val errText = stdErr.joinToString("\n")
                    if (errText.isNotBlank())
                        append(errText)
            }
            val exception = ioException(result.error)
            logger.debug(exception, message)
            throw RuntimeException(message, exception)
        }
        is RpcResult.Success -> {
            // On success, the file bytes are decoded as UTF-8 and returned without trimming.
            String(result.value, StandardCharsets.UTF_8)
        }
    }
}

suspend fun findJavaExecutablePath(
    workingDir: FileAddress,
    projectDir: FileAddress?
) : String? {
    val javaHome = findJavaHome(workingDir, projectDir) ?: return null
    val fileSystem = Filesystem.lookup(workingDir.hostId) ?: return null

    val executableWithExtension = if (fileSystem.os.isWindows) "java.exe" else "java"
    // For example, javaHome "/opt/jdk" on Linux gives "/opt/jdk/bin/java".
    val javaExecutablePath = ProtocolPath.of(javaHome, fileSystem.os).child("bin", executableWithExtension)
    return javaExecutablePath.joinToString()
}

suspend fun findJavaHome(
    workingDir: FileAddress,
    projectDir: FileAddress?
): String? {
    val host = Host.lookup(workingDir.hostId) ?: return null
    val javaExecArtifact = queryProjectRootRuntimeDescriptor(
        projectDir = projectDir,
        provider = "intellij",
        subsystem = "java.home"
    )
    val javaHomeFromMeta = javaExecArtifact?.fileAddress?.path?.joinToString()
    val javaHomeFromEnv = getEnvironment(host.exec)["JAVA_HOME"]
    if(logger.isDebugEnabled) {
        logger.debug("workingDir: $workingDir, projectDir: $projectDir, javahome from meta: $javaHomeFromMeta, javahome from env: $javaHomeFromEnv")
    }
    // The descriptor's java.home wins, and JAVA_HOME from the host environment is used only when
    // the descriptor gives none.
    return javaHomeFromMeta ?: javaHomeFromEnv
}

/**
 * The logger is created on first use.
 */
private val logger: KLogger by lazy(BuildExtensionsLoggerClosure2)
