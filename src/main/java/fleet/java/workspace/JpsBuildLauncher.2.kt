package fleet.java.workspace

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.getRequired

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.common.download.S3ArtifactArchiveType
import fleet.common.download.S3ArtifactType
import fleet.common.download.S3Version
import fleet.common.download.s3ArtifactUrl
import fleet.common.fs.SharedProjectRootEntity
import fleet.java.protocol.JpsBuildRunTask
import fleet.java.protocol.javaRuntimeKind
import fleet.java.protocol.javaVersion
import fleet.kernel.Durable
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.DownloadRunTask
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.queryProjectRootRuntimeDescriptor
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.compareVersionNumbers
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

private val logger: KLogger by lazy { KLoggers.logger(loggerNameFromSource {}) }

internal const val KOTLIN_FOR_IDE_NAME = "kotlin-for-ide"
private const val JPS_WRAPPER_NAME = "jps-wrapper"
private const val JPS_STANDALONE_NAME = "jps-standalone"


internal fun findJpsBuildCompatibleJavaRuntime(projectDir: FileAddress, projectRootId: ProjectRootId): ToolchainDescription? {
  val runtimeDescription = queryProjectRootRuntimeDescriptor(
    projectDir = projectDir,
    kind = "intellij",
    property = "java.home"
  )

  if (runtimeDescription.jpsBuildCompatible) {
    logger.debug { "Project java runtime is supported by build: projectDir: $projectDir, projectRootId: $projectRootId \n$runtimeDescription" }
    return runtimeDescription
  }
  else {
    logger.debug { "Project java runtime is not supported by build: projectDir: $projectDir, projectRootId: $projectRootId \n$runtimeDescription" }
  }

  val projectRootEntity: SharedProjectRootEntity? = SharedProjectRootEntity.IdAttr.entity(projectRootId)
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
    if (this == null) return false
    val javaVersion = properties.javaVersion
    return javaVersion != null && javaVersion.jpsBuildCompatibleJavaVersion
  }


internal val String.jpsBuildCompatibleJavaVersion: Boolean
  get() = compareVersionNumbers(this, "11") >= 0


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

  return DownloadRunTask(
    name = KOTLIN_FOR_IDE_NAME,
    version = kotlinVersion,
    uri = kotlinUri,
    unzip = true
  )
}


private fun uriByNotation(repositoryUri: String, group: String, name: String, version: String, ext: String, channel: String? = null): String {
  return if (channel == null) "${repositoryUri}/${group.replace(".", "/")}/${name}/${version}/${name}-${version}.$ext"
  else "${repositoryUri}/${channel}/${group.replace(".", "/")}/${name}/${version}/${name}-${version}.$ext"
}


fun ContributionScope.createJpsBuildExtensions() {
  new(JpsBuildLauncher::class) {
    type = JpsBuildRunTask.TYPE
  }
  new(BuildJpsDependenciesPreprocessor::class) { type = JpsBuildRunTask.TYPE }
  new(BuildWriteClassesOutputProcessor::class) { type = JpsBuildRunTask.TYPE }
}
