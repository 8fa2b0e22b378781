/*
 * Runs a JPS build as a separate JVM process whose main class is jps.wrapper.MainKt, with a
 * command line built from the decoded run task, project settings, the JpsService backend and
 * dependency locations stored in the task meta. launch may first choose a generated-files list
 * path, but only when a JVM debug session could reload classes. It then runs the process and, once
 * the process terminates, starts a saga with that path. The Java executable is the project runtime
 * if its version is 11 or newer, else the top-ranked project runtime if compatible, else a
 * fallback. When no compatible version is known, stdout is filtered so the
 * unsupported-class-version crash becomes setup instructions. Top-level helpers build the download
 * tasks for the wrapper, standalone and Kotlin dependencies and register the launcher with two
 * companion extensions.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.createFileThrowing
import fleet.api.exists
import fleet.api.getPathSeparator
import fleet.api.isWindows
import fleet.common.FsService
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.common.settings.querySettingsKey
import fleet.java.common.JpsService
import fleet.java.common.JpsSettings
import fleet.java.common.RunHotswapSettings
import fleet.java.common.findProjectRootId
import fleet.java.common.reloadClassesAfterCompilationSettingsKey
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.getJavaVersion
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.saga
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.waitForNotNullWithTimeout
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.toolchain.protocol.ToolchainDescription
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.runProcess
import fleet.workspace.run.api.withStdoutLineProcessor
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.decodeFromJsonElement
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired
import fleet.common.download.S3ArtifactArchiveType
import fleet.common.download.S3ArtifactType
import fleet.common.download.S3Version
import fleet.common.download.s3ArtifactUrl
import fleet.common.fs.SharedProjectRootEntity
import fleet.java.protocol.javaRuntimeKind
import fleet.java.protocol.javaVersion
import fleet.kernel.Durable
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.DownloadRunTask
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.util.compareVersionNumbers
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

/**
 * Run task launcher for JPS build tasks; every member here has a default body, and
 * createJpsBuildExtensions registers it for JpsBuildRunTask.TYPE.
 */
interface JpsBuildLauncher : RunTaskLauncher {

  /**
   * The generated-files path must be settled before buildCommandLine runs, because it only reaches
   * the build through the meta map. The task JSON is decoded ignoring unknown keys, and the
   * project dir falls back to the working dir.
   */
  override suspend fun launch(runTask: RunTask): RunOutput {
    val workingDir = runTask.workingDir
    val rc = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JpsBuildRunTask>(runTask.task)
    val projectPath = runTask.projectDir() ?: workingDir
    val runHotswapSettings = querySettingsKey(reloadClassesAfterCompilationSettingsKey, projectPath)
    // For example, with a setting other than Never but no DebugSessionEntity carrying
    // jvmDebuggerId, the path is null, so no meta entry is added and no saga runs.
    val generatedFilesPath = if (runHotswapSettings == RunHotswapSettings.Never || byEntityType(DebugSessionEntity::class).none { debugSession -> debugSession.debuggerId == jvmDebuggerId }) {
      // Generated files are only tracked while a JVM debug session may reload classes
      null
    }
    else {
      val fsService = waitForNotNullWithTimeout {
        fsService(projectPath)
      }
      // Only the path is formed here, inside a temp dir from the project FsService; nothing in
      // this file writes the file.
      fsService.createTempDir().child("generated_files.txt")
    }
    // Holder read by the saga closure, which runs later from a completion callback rather than in
    // this call.
    val generatedFilesFilePath = AtomicReference<ProtocolPath?>(generatedFilesPath)

    val meta = if (generatedFilesPath != null) {
      // The key is read back in buildCommandLine and becomes -Dbuild.generatedFilesFilePath.
      runTask.meta + ("GENERATED_FILES_PATH_META_KEY" to generatedFilesPath.joinToString())
    }
    else {
      runTask.meta
    }
    // A null classpath output path means no classpathOutputFilePath property is passed.
    val buildCmd = buildCommandLine(workingDir, projectPath, null, rc, meta)
    val pluginScope = findPluginScope(JavaWorkspacePlugin)
    // The process runs in the plugin scope with an empty extra environment map.
    val output = runProcess(runTask.title, buildCmd.executablePath, buildCmd.arguments, workingDir, emptyMap(), scope = pluginScope)
    if (generatedFilesPath != null) {
      // invokeOnCompletion fires however termination completes, so the saga is started after
      // normal exit, failure or cancellation alike.
      output.execApiProcess.termination.invokeOnCompletion {
        pluginScope.saga(saga = JpsBuildLauncherDefaultImplsClosure10x1(projectPath, generatedFilesFilePath, runHotswapSettings))
      }
    }

    return withBuildIssuesOutputProcessor(output, buildCmd)
  }

  /**
   * Reuses the full build command line and appends buildOnlyClasspathFile after the main class, so
   * it reaches the wrapper as a program argument; the output path goes in as
   * -Dbuild.classpathOutputFilePath.
   */
  suspend fun buildClasspathFile(workingDir: FileAddress, cp: ProtocolPath, rc: JpsBuildRunTask, runTask: RunTask): RunOutput {
    val projectPath = runTask.projectDir() ?: workingDir
    val buildCmd = buildCommandLine(workingDir, projectPath, cp, rc, runTask.meta)
    val runOutput = runProcess("Build classpath file", buildCmd.executablePath, buildCmd.arguments + "buildOnlyClasspathFile", workingDir, emptyMap(), scope = findPluginScope(JavaWorkspacePlugin))

    return withBuildIssuesOutputProcessor(runOutput, buildCmd)
  }


  /**
   * If the runtime version is known and at least 11, output is returned as is. Otherwise every
   * stdout line is forwarded until one contains the UnsupportedClassVersionError text. That line
   * is replaced by instructions, and later lines are not sent at all. A bare "java" fallback has a
   * null version, so it always gets this processor.
   */
  private suspend fun withBuildIssuesOutputProcessor(runOutput: RunOutput, buildCmd: BuildCommandLine) : RunOutput {
    if (buildCmd.jvmVersion != null && buildCmd.jvmVersion.jpsBuildCompatibleJavaVersion) {
      return runOutput
    }

    val jvmVersionIssue = "Exception in thread \"main\" java.lang.UnsupportedClassVersionError: jps/wrapper/MainKt"
    // Captured by the line lambda; once true, the whole block is skipped for each later line.
    var jvmCompatibilityIssueFound = false

    return withStdoutLineProcessor(runOutput, findPluginScope(JavaWorkspacePlugin)) { line, sendChannel ->
      if(!jvmCompatibilityIssueFound) {
        if (line.contains(jvmVersionIssue)) {
          jvmCompatibilityIssueFound = true
          val failureDescription = "Build is started with unsupported version of java. \r\n" +
                                   "Add JDK 11+ to the project toolchain in Fleet: \r\n" +
                                   " - Open `Settings`\r\n" +
                                   " - Select the project workspace\r\n" +
                                   " - Find `Toolchains => Java Runtime => JDK`\r\n" +
                                   " - Add JDK 11+ using the combobox action `Add Java Home...`. Note, selected JDK can be set to previous value.\r\n" +
                                   " - Restart this configuration\r\n"
          sendChannel.send(Blob(failureDescription.encodeToByteArray()))
        }
        else {
          sendChannel.send(Blob(line.encodeToByteArray()))
        }
      }
    }
  }

  /**
   * Get java executable full path converted to string from protocol path
   */
  private fun getExecutablePath(toolchain: ToolchainDescription,
                                os: Os): String {
    val javaExe = if (isWindows(os)) "java.exe" else "java"
    // Re-parses the toolchain path for the exec service OS before appending bin and the
    // executable, e.g. /opt/jdk17 on Linux gives /opt/jdk17/bin/java.
    return ProtocolPath.of(toolchain.fileAddress.path.joinToString(), os)
      .child("bin", javaExe).joinToString()
  }

  /**
   * Order matters: find the JpsService owning the project, have it prepare the root, and throw if
   * the prepareForBuild Result failed. Only then resolve services and the runtime, and assemble
   * system properties followed by the classpath and main class.
   */
  private suspend fun buildCommandLine(workingDir: FileAddress,
                                       projectPath: FileAddress,
                                       cp: ProtocolPath?,
                                       rc: JpsBuildRunTask,
                                       meta: Map<String, String>): BuildCommandLine {
    // Takes the first JpsService that resolves a project root for this path, waiting until one
    // does.
    val (projectRootId, jpsService) = waitForNotNullWithTimeout {
      byEntityType(JpsService::class).firstNotNullOfOrNull { jpsService ->
        findProjectRootId(jpsService, projectPath)?.let { projectRootId -> projectRootId to jpsService }
      }
    }
    jpsService.prepareForBuild(projectRootId).getOrThrow()
    val fsService = waitForNotNullWithTimeout { fsService(projectPath) }
    val execService = waitForNotNullWithTimeout { execService(projectPath) }
    val javaRuntime = findJpsBuildCompatibleJavaRuntime(projectPath, projectRootId)
    // Fallback chain: compatible toolchain, then findJavaExecutablePath, then plain "java" looked
    // up by the launched process. In both fallbacks jvmVersion stays null.
    val javaExecutable = javaRuntime?.let { getExecutablePath(it, execService.os) } ?:
                         (findJavaExecutablePath(workingDir, projectPath) ?: "java")
    logger.info { "JPS build executable: $javaExecutable" }
    // Each entry is a JVM -D option placed before -cp; addProperty drops null values, so absent
    // inputs simply produce no property.
    val options = buildList {
      addProperty(this, "projectPath", projectPath.path.joinToString())
      addProperty(this, "projectBasePath", projectPath.path.joinToString())
      addProperty(this, "moduleName", rc.module)
      // An empty file list becomes null and is omitted; otherwise paths are joined with newlines
      // into one property value.
      addProperty(this, "filePaths", rc.files.ifEmpty { null }?.joinToString("\n"))
      addProperty(this, "incremental", rc.incremental.toString())
      addProperty(this, "parallel", rc.parallel.toString())
      addProperty(this, "withProgress", "true")
      addProperty(this, "includeTests", rc.includeTests.toString())
      // The meta must hold a kotlin-for-ide entry, otherwise getValue throws.
      addProperty(this, "kotlinHome", meta.getValue(KOTLIN_FOR_IDE_NAME))
      addProperty(this, "classpathOutputFilePath", cp?.joinToString())
      addProperty(this, "generatedFilesFilePath", meta["GENERATED_FILES_PATH_META_KEY"])
      addProperty(this, "includeRuntimeDependencies", "true")
      this += "-Didea.home.path=" + projectPath.path.joinToString()
      // Backend properties may add a second -Dbuild.projectPath later in the list than the one
      // above.
      addAll(getBackendProperties(projectRootId, jpsService, fsService))
      // VM options come in this order: backend, workspace setting, then the task's own
      // additionalVmOptions.
      addAll(querySettingsKey(JpsSettings.additionalVmOptionsSettingKey, projectPath))
      addAll(rc.additionalVmOptions)

      val buildLogPath = querySettingsKey(JpsSettings.buildLogPathSettingKey, projectPath)
      // A blank setting adds no buildLogPath property.
      if (buildLogPath.isNotBlank()) {
        addProperty(this, "buildLogPath", buildLogPath)
      }
    }
    logger.info { "JPS build options: $options" }

    val cpArgs = buildList {
      add("-cp")
      val cpComponents = mutableListOf<String>()
      // Both dependency entries must be in meta, or getValue throws.
      cpComponents += meta.getValue(JPS_WRAPPER_NAME)
      cpComponents += meta.getValue(JPS_STANDALONE_NAME) + "/*"
      cpComponents += getWorkspaceAdditionalClasspathEntries(rc, meta)
      cpComponents += getBackendAdditionalClasspathEntries(projectRootId, jpsService, rc, meta)
      add(cpComponents.joinToString(separator = getPathSeparator(fsService.os)).also {
        logger.debug { "JPS build -cp: $it" }
      })
    }
    // jvmVersion comes from the chosen runtime's properties and is null when a fallback executable
    // was used.
    return BuildCommandLine(
      javaExecutable,
      javaRuntime?.properties?.let { getJavaVersion(it) },
      options + cpArgs + "jps.wrapper.MainKt"
    )
  }

  private suspend fun getWorkspaceAdditionalClasspathEntries(runTask: JpsBuildRunTask, meta: Map<String, String>): List<String> {
    // Providers sort ascending by order, with a missing order counted as 0. sortedWith is stable,
    // so ties keep query order, and a null entry list contributes nothing.
    val additionalClasspathProviders = byEntityType(JpsBuildAdditionalClasspathProvider::class)
      .sortedWith { providerA, providerB -> compareValues(providerA.order ?: 0, providerB.order ?: 0) }
    return additionalClasspathProviders.flatMap { provider -> provider.getAdditionalClasspathEntries(runTask, meta).orEmpty() }
  }

  private suspend fun getBackendAdditionalClasspathEntries(projectRootId: ProjectRootId,
                                                           jpsService: JpsService,
                                                           runTask: JpsBuildRunTask,
                                                           meta: Map<String, String>): List<String> =
    jpsService.getCompilerProcessAdditionalClasspathEntries(projectRootId, runTask, meta)

  private suspend fun getBackendProperties(projectRootId: ProjectRootId,
                                           jpsService: JpsService,
                                           fsService: FsService): List<String> {
    return buildList {
      // Without a data storage path, no dataStorageRoot property is added.
      jpsService.getProjectDataStoragePath(projectRootId)?.let { dataStorageRoot ->
        addProperty(this, "dataStorageRoot", dataStorageRoot.joinToString())
      }
      val sdkTable = jpsService.getSdkTable(projectRootId)
      val jdkTableFileContent = sdkTable.joinToString(separator = "\n", transform = JpsBuildLauncherDefaultImplsClosure7)
      // Each call writes the SDK table into a new temp dir; createFileThrowing throws if the write
      // fails.
      val jdkTableFile = fsService.createTempDir().child("jdkTable.txt")
      fsService.createFileThrowing(jdkTableFile, jdkTableFileContent.toByteArray())
      addProperty(this, "jdkTable", jdkTableFile.joinToString())
      val externalProjectPath = jpsService.getExternalProjectConfigurationPath(projectRootId)
      // The external configuration is only passed when its path exists on the project file system.
      if (externalProjectPath != null && fsService.exists(externalProjectPath)) {
        val externalProjectConfigurationPath = externalProjectPath.joinToString()
        this += "-Dexternal.project.config=$externalProjectConfigurationPath"
        if (jpsService.isDotIdeaExternalStorageEnabled(projectRootId)) {
          // Adds a second projectPath property pointing at the external configuration, after the
          // one buildCommandLine added earlier.
          addProperty(this, "projectPath", externalProjectConfigurationPath)
        }
      }
      addAll(jpsService.getCompilerProcessAdditionalVmOptions(projectRootId))
    }
  }

  /**
   * Returns null when the value is null and nothing is added; callers ignore the result.
   */
  private fun addProperty(options: MutableList<String>, key: String, value: String?): Boolean? =
    value?.let { options.add("-Dbuild.$key=$it") }

  /**
   * A null jvmVersion means the runtime version is unknown.
   */
  private data class BuildCommandLine(val executablePath: String, val jvmVersion: String?, val arguments: List<String>)
}

private val logger: KLogger by lazy { KLoggers.logger(loggerNameFromSource {}) }

/**
 * Meta keys holding downloaded dependency locations; the same names label the matching
 * DownloadRunTasks below.
 */
internal const val KOTLIN_FOR_IDE_NAME = "kotlin-for-ide"
internal const val JPS_WRAPPER_NAME = "jps-wrapper"
internal const val JPS_STANDALONE_NAME = "jps-standalone"


/**
 * First tries the project's java.home runtime from the intellij provider. Otherwise it takes the
 * top-ranked runtime of the Java kind for the project root by JavaRuntimeComparator. That one must
 * itself be compatible, or null is returned even if a lower-ranked compatible runtime exists.
 */
internal fun findJpsBuildCompatibleJavaRuntime(projectDir: FileAddress, projectRootId: ProjectRootId): ToolchainDescription? {
  val runtimeDescription = queryProjectRootRuntimeDescriptor(
    projectDir = projectDir,
    provider = "intellij",
    subsystem = "java.home"
  )

  if (runtimeDescription.jpsBuildCompatible) {
    logger.debug { "Project java runtime is supported by build: projectDir: $projectDir, projectRootId: $projectRootId \n$runtimeDescription" }
    return runtimeDescription
  }
  else {
    logger.debug { "Project java runtime is not supported by build: projectDir: $projectDir, projectRootId: $projectRootId \n$runtimeDescription" }
  }

  val projectRootEntity: SharedProjectRootEntity? = SharedProjectRootEntity.IdAttr.entity(projectRootId)
  // The !! throws if no SharedProjectRootEntity has this project root id.
  val allRuntimeDescriptions = SharedRuntimeEntity.KindIndexAttr.entities(projectRootEntity!!.getRequired(Durable.Id) to javaRuntimeKind)
    .flatMap { it.runtimes }

  val anotherRuntimeDescription = allRuntimeDescriptions.maxWithOrNull(JavaRuntimeComparator())
    ?.takeIf { it.jpsBuildCompatible }

  if (anotherRuntimeDescription != null) {
    logger.debug { "Found another java runtime supported by build: projectDir: $projectDir, projectRootId: $projectRootId \n$anotherRuntimeDescription" }
    return anotherRuntimeDescription
  }

  logger.warn { "Java runtime supported by build is not found: projectDir: $projectDir, projectRootId: $projectRootId" }
  return null
}


private val ToolchainDescription?.jpsBuildCompatible: Boolean
  get() {
    // A null description or a missing javaVersion property counts as not compatible.
    if (this == null) return false
    val javaVersion = properties.javaVersion
    return javaVersion != null && javaVersion.jpsBuildCompatibleJavaVersion
  }


internal val String.jpsBuildCompatibleJavaVersion: Boolean
  get() = compareVersionNumbers(this, "11") >= 0


/**
 * The wrapper jar is not unzipped, since its path is used directly as the first classpath entry.
 */
internal fun jpsWrapperDependency(jpsWrapperVersion: String): DownloadRunTask {
  val jpsWrapperUri = uriByNotation(
    repositoryUri = "https://cache-redirector.jetbrains.com/intellij-dependencies",
    group = "com.jetbrains.intellij.idea",
    name = JPS_WRAPPER_NAME,
    version = jpsWrapperVersion,
    ext = "jar"
  )

  return DownloadRunTask(
    name = JPS_WRAPPER_NAME,
    version = jpsWrapperVersion,
    uri = jpsWrapperUri,
    unzip = false
  )
}


internal fun jpsStandaloneDependency(jpsStandaloneVersion: String): DownloadRunTask {
  // Versions starting with "2022." come from a Maven-style release repository; all others come
  // from an artifact archive URL for the given version.
  val jpsStandaloneUri = if (jpsStandaloneVersion.startsWith("2022.")) {
    uriByNotation(
      repositoryUri = "https://cache-redirector.jetbrains.com/www.jetbrains.com/intellij-repository/releases",
      group = "com.jetbrains.intellij.idea",
      name = JPS_STANDALONE_NAME,
      version = jpsStandaloneVersion,
      ext = "zip"
    )
  }
  else {
    s3ArtifactUrl(
      "fleet-jps",
      "fleet-jps-standalone",
      S3ArtifactType.Archive(S3ArtifactArchiveType.ZIP),
      null,
      S3Version.Specific(jpsStandaloneVersion),
    )
  }

  // Unzipped because the classpath references the standalone directory with a wildcard.
  return DownloadRunTask(
    name = JPS_STANDALONE_NAME,
    version = jpsStandaloneVersion,
    uri = jpsStandaloneUri,
    unzip = true
  )
}

internal fun kotlinForIdeDependency(kotlinVersion: String): DownloadRunTask {
  val kotlinUri = uriByNotation(
    repositoryUri = "https://cache-redirector.jetbrains.com/maven.pkg.jetbrains.space/kotlin/p/kotlin/kotlin-ide-plugin-dependencies",
    group = "org.jetbrains.kotlin",
    name = "kotlin-dist-for-ide",
    version = kotlinVersion,
    ext = "jar"
  )

  // Unzipped; its location is passed to the build as the kotlinHome property.
  return DownloadRunTask(
    name = KOTLIN_FOR_IDE_NAME,
    version = kotlinVersion,
    uri = kotlinUri,
    unzip = true
  )
}


private fun uriByNotation(repositoryUri: String, group: String, name: String, version: String, ext: String, channel: String? = null): String {
  // Maven-style layout, e.g. group a.b, name n, version 1.0, ext jar gives
  // repo/a/b/n/1.0/n-1.0.jar; a channel, when given, is inserted right after the repository.
  return if (channel == null) "${repositoryUri}/${group.replace(".", "/")}/${name}/${version}/${name}-${version}.$ext"
  else "${repositoryUri}/${channel}/${group.replace(".", "/")}/${name}/${version}/${name}-${version}.$ext"
}


/**
 * Registers the launcher plus two processors, all keyed to the same JPS build task type.
 */
fun ContributionScope.createJpsBuildExtensions() {
  new(JpsBuildLauncher::class) {
    type = JpsBuildRunTask.TYPE
  }
  new(BuildJpsDependenciesPreprocessor::class) { type = JpsBuildRunTask.TYPE }
  new(BuildWriteClassesOutputProcessor::class) { type = JpsBuildRunTask.TYPE }
}
