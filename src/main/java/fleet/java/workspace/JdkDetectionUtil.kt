/*
 * Collects Java runtimes for a project root from several sources and records them as shared
 * runtime entities plus a "java.home" project meta value. The sources are a service looked up for
 * the root, a JDK finder service, the `fleet.java.home` property or JAVA_HOME, and jenv. Each
 * source ends in updateDetectedJavaRuntimes, which stores its result, replays every
 * DetectedJavaRuntimeEntity into shared runtimes and maintains java.home. The watchers run a
 * durable queryAsFlow with collectLatest, so a newer query value cancels the work still running
 * for the older one.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.getRequired
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.execute
import fleet.api.exists
import fleet.api.getEnvironment
import fleet.api.isWindows
import fleet.api.parent
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.document.locationFileAddress
import fleet.common.fileAddress
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.fsService
import fleet.common.project.createOrUpdateSharedProjectRootMetaEntity
import fleet.common.project.lookupSharedProjectRootMeta
import fleet.common.project.overrideMeta
import fleet.common.topology.Host
import fleet.java.common.FleetJdkFinderService
import fleet.java.common.JavaRuntime
import fleet.java.common.javaRuntimesSettingKey
import fleet.java.common.toRuntimeDescriptions
import fleet.java.protocol.javaRuntimeKind
import fleet.java.protocol.withJavaVersion
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.queryAsFlow
import fleet.kernel.waitForNotNull
import fleet.kernel.withEntities
import fleet.rpc.client.durable
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.toJsonElement
import fleet.toolchain.protocol.toToolchainDescriptor
import fleet.toolchain.workspace.api.createOrUpdateSharedRuntimeEntity
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

private val logger: KLogger by lazy { KLoggers.logger {} }

/**
 * The provider id reuses the settings key's string, so runtimes coming from settings are grouped
 * under the same id as the setting itself.
 */
internal val javaRuntimeSettingsProviderId = ToolchainProviderId(javaRuntimesSettingKey.key)

suspend fun updateJavaRuntimesFromSettings(
  projectRootEntity: SharedProjectRootEntity,
) {
  // collectLatest cancels the running updateRuntimesForService call whenever the looked-up service
  // changes, so only the latest value finishes.
  durable {
    queryAsFlow(
      ServiceLookupForProjectRoot(projectRootEntity)
    ).collectLatest {
      updateRuntimesForService(it, projectRootEntity)
    }
  }
}

suspend fun detectJavaRuntimes(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  // The change step commits before the coroutineScope step starts, and coroutineScope returns only
  // after every coroutine started inside it has finished.
  withEntities(projectRootEntity) {
    change {
      JdkDetectionUtilDetectJavaRuntimesClosure2x1(projectRootEntity, configuratorId)(this)
    }
    coroutineScope {
      JdkDetectionUtilDetectJavaRuntimesClosure2x2(projectRootEntity, configuratorId)(this)
    }
  }
}

/**
 * With the defaults, runtimes is just the default runtime, or an empty list when it is null, and
 * overrideDefault is false.
 */
suspend fun updateDetectedJavaRuntimes(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
  providerId: ToolchainProviderId,
  defaultRuntime: ToolchainDescription?,
  runtimes: List<ToolchainDescription> = listOfNotNull(defaultRuntime),
  overrideDefault: Boolean = false,
) {
  // The value returned from the change block is used as this provider's DetectedJavaRuntimeEntity
  // and is ordered ahead of all the others below.
  val updatedDetectedJavaRuntimeEntity = change {
    DetectedJavaRuntimeUpdate(
      providerId,
      defaultRuntime,
      runtimes,
      overrideDefault,
      projectRootEntity,
    )(this)
  }
  // Keep last updated entity first
  val detectedJavaRuntimeEntities = listOf(updatedDetectedJavaRuntimeEntity) +
      (byEntityType<DetectedJavaRuntimeEntity>() - updatedDetectedJavaRuntimeEntity)
  // Each entity gets its own change, so every later iteration sees the java.home written by
  // earlier ones. An entity with overrideDefault set, such as jenv's, rewrites java.home even when
  // it comes after the updated one.
  for (detectedJavaRuntimeEntity: DetectedJavaRuntimeEntity in detectedJavaRuntimeEntities) {
    val runtimeProviderId = detectedJavaRuntimeEntity.providerId
    change {
      createOrUpdateSharedRuntimeEntity(
        projectRootEntity,
        detectedJavaRuntimeEntity.runtimes,
        runtimeProviderId,
        javaRuntimeKind,
      )
      // The current java.home is rewritten when the entity forces it or when
      // obsoleteJavaHomeMetaValue returns true. With overrideDefault true, a null default runtime
      // is also written, and it is passed to the meta as a null value.
      if (detectedJavaRuntimeEntity.overrideDefault || projectRootEntity.obsoleteJavaHomeMetaValue(detectedJavaRuntimeEntity.defaultRuntime)) {
        createOrUpdateJavaHomeMetaEntity(
          projectRootEntity,
          configuratorId,
          detectedJavaRuntimeEntity.defaultRuntime,
        )
      }
    }
  }
  // If no source left a base value for java.home, the highest runtime across all providers is
  // chosen as a fallback.
  change {
    val existingEntity = projectRootEntity.lookupSharedProjectRootMeta("java.home")
    if (existingEntity?.baseValue == null) {
      val description = projectRootEntity.chooseDefaultJavaRuntimeForProject()
      createOrUpdateJavaHomeMetaEntity(
        projectRootEntity,
        configuratorId,
        description,
      )
    }
  }
  // Paranoid check for `java.home`
  // reset invalid entity
  val existingEntity = projectRootEntity.lookupSharedProjectRootMeta("java.home")
  // Only the overridden value is checked here; a base value pointing to a missing path is left as
  // it is.
  val javaHomeMetaValue = existingEntity?.overriddenValue
  if (javaHomeMetaValue != null) {
    // Suspends until a file system service exists for the root's address.
    val fsService = waitForNotNull { fsService(projectRootEntity.fileAddress) }
    val javaRuntimeFilePath = javaHomeMetaValue.toToolchainDescriptor().fileAddress.path
    val isRuntimeExists = fsService.exists(javaRuntimeFilePath)
    if (!isRuntimeExists) {
      // Check if state is outdated by comparing values
      val archivedJavaHomeMetaEntity = projectRootEntity.lookupSharedProjectRootMeta("java.home")
      val archivedJavaHomeMetaValue = archivedJavaHomeMetaEntity?.overriddenValue
      // The meta is read again after the suspending exists call. It is reset only if the override
      // is unchanged, so a new override written during the check is kept.
      if (archivedJavaHomeMetaEntity != null && archivedJavaHomeMetaValue == javaHomeMetaValue) {
        logger.warn { "Project meta `java.home` `overriddenValue` contains non-existent path. It will be reset." }
        // The reset uses the meta entity's own configuratorId, not the one passed to this
        // function.
        projectRootEntity.overrideMeta("java.home", null, archivedJavaHomeMetaEntity.configuratorId)
      }
    }
  }
}

/**
 * Returns true when java.home has no meta or no base value, and false when the runtime is null or
 * has empty properties. Otherwise it returns whether the stored descriptor's file address equals
 * the runtime's. Example: stored /jdk17 with runtime /jdk17 gives true, while runtime /jdk21 gives
 * false.
 */
private fun SharedProjectRootEntity.obsoleteJavaHomeMetaValue(
  runtimeDescription: ToolchainDescription?,
) = lookupSharedProjectRootMeta("java.home")?.baseValue?.let { javaHomeMetaValue ->
  if (runtimeDescription == null || runtimeDescription.properties.isEmpty()) false
  else javaHomeMetaValue
    .toToolchainDescriptor()
    .fileAddress == runtimeDescription.fileAddress
} ?: true

/**
 * Looks up shared runtime entities by the pair of this root's durable id and the Java kind, and
 * flattens their runtimes. A runtime reported by two providers appears twice. Returns null when
 * the list is empty.
 */
internal fun SharedProjectRootEntity.chooseDefaultJavaRuntimeForProject(): ToolchainDescription? {
  val entities = SharedRuntimeEntity.KindIndexAttr.entities(getRequired(Durable.Id) to javaRuntimeKind)
  val detectedRuntimes =
    entities.flatMap { detectedRuntimeEntity -> detectedRuntimeEntity.runtimes }
  return detectedRuntimes.maxWithOrNull(JavaRuntimeComparator())
}

/**
 * Stores the description's JSON form as the java.home value; a null description passes a null
 * value.
 */
internal fun ChangeScope.createOrUpdateJavaHomeMetaEntity(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
  runtimeDescription: ToolchainDescription?,
) {
  createOrUpdateSharedProjectRootMetaEntity(
    projectRootEntity,
    "java.home",
    runtimeDescription?.toJsonElement(),
    configuratorId,
  )
}

/**
 * Returns null when neither source is set, when the path can't be turned into a file address on
 * the exec host, or when the path does not exist.
 */
internal suspend fun findJavaRuntimeFromEnv(
  fsService: FsService,
  execService: ExecService,
): ToolchainDescription? {
  // A blank `fleet.java.home` property is ignored, so JAVA_HOME is read instead.
  val overrideJavaHome = System.getProperty("fleet.java.home")?.takeIf(String::isNotBlank)
  val javaHome = overrideJavaHome ?: execService.getEnvironment()["JAVA_HOME"] ?: return null
  val javaHomeFileAddress = execService.fileAddress(javaHome).getOrNull() ?: return null
  if (fsService.exists(javaHomeFileAddress.path).not()) {
    if (overrideJavaHome == null) {
      logger.warn { "JAVA_HOME contains not existed path: $javaHome" }
    }
    else {
      logger.warn { "`fleet.java.home` system property contains not existed path: $javaHome" }
    }
    return null
  }
  // The source is labelled "JAVA_HOME" even when the path came from the system property.
  val source = JavaRuntime(javaHomeFileAddress.path.joinToString(), "JAVA_HOME")
  // singleOrNull gives null both when no description is produced and when more than one is
  // produced.
  return toRuntimeDescriptions(listOf(source), fsService, testVersion = true).singleOrNull()
}

// When jenv is installed, it is responsible for providing proper JAVA_HOME
// and the configured Java version in a config file takes precedence over any other
// configured sources of Java version.
//
// Hence, if we detect that jenv is used in the current environment, we use jenv to determine the java version.
//
private suspend fun findJavaRuntimeProvidedByJenv(
  projectRootEntity: SharedProjectRootEntity,
  host: Host,
): ToolchainDescription? {
  // jenv is run from the project root so that it reads that root's `.java-version`.
  val workingDir = projectRootEntity.fileAddress.path.joinToString()
  val javaVersionFile = projectRootEntity.fileAddress.child(".java-version")

  // Make sure that a `.java-version` file is present in the project root
  if (host.fs.fs.exists(javaVersionFile.path).not()) {
    return null
  }

  // Try to detect JAVA_HOME for the jenv configured java version
  val javaHomeDetectionResult = catching {
    host.exec.execute(
      executablePath = "jenv",
      arguments = listOf("javahome"),
      workingDir = workingDir,
    )
  }
  javaHomeDetectionResult.onFailure {
    logger.warn(it) { "Can't detect java home using jenv" }
  }

  // Output that spans more than one line after trimming is rejected as null.
  val javaHomePath = javaHomeDetectionResult.getOrNull()?.stdout
                       ?.trim()?.lines()?.singleOrNull() ?: return null

  // Check if detected java home actually exists
  val javaHomeAddress =
    ProtocolPath.parsePath(host.os, javaHomePath).map { FileAddress(host.hostId, it) }
      .getOrNull() ?: return null
  // The executable name depends on the host OS, so a Windows host checks bin/java.exe.
  val javaExecutable = if (isWindows(host.os)) "java.exe" else "java"
  val javaExecutablePath = javaHomeAddress.child("bin", javaExecutable)

  if (host.fs.fs.exists(javaExecutablePath.path).not()) {
    return null
  }

  // Try to detect the java version name that jenv configured
  val jenvVersionDetection = catching {
    host.exec.execute(
      executablePath = "jenv",
      arguments = listOf("version-name"),
      workingDir = workingDir,
    )
  }
  jenvVersionDetection.onFailure {
    logger.warn(it) { "Can't detect java version name using jenv" }
  }

  // If the version name can't be read, it falls back to an empty string. The description then gets
  // the name ", set by jenv" and an empty Java version.
  val jenvJavaVersion = jenvVersionDetection.getOrNull()?.stdout?.trim() ?: ""

  // Convert java home and jenv version to runtime description
  return ToolchainDescription(
    fileAddress = javaHomeAddress,
    realName = "$jenvJavaVersion, set by jenv",
    properties = ToolchainDescription.emptyProperties.withJavaVersion(jenvJavaVersion),
  )
}

/**
 * There is no filterNotNull here, so the closure also runs with null when no finder service is
 * available.
 */
internal suspend fun detectJavaRuntimeFromEnvironment(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  durable {
    queryAsFlow(
      JdkDetectionUtilDetectJavaRuntimeFromEnvironmentInlinedWithProjectRootServiceOrNullClosure1x1(projectRootEntity)
    ).collectLatest {
      JdkDetectionUtilDetectJavaRuntimeFromEnvironmentInlinedWithProjectRootServiceOrNullClosure1x2(
        projectRootEntity,
        configuratorId,
      )(it as FleetJdkFinderService?)
    }
  }
}

/**
 * Unlike the environment variant, null service values are dropped, so detection runs only once a
 * finder service exists.
 */
internal suspend fun detectJavaRuntimeFromBackend(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  durable {
    queryAsFlow(
      JdkDetectionUtilDetectJavaRuntimeFromBackendInlinedWithProjectRootServiceClosure1x1(projectRootEntity)
    ).filterNotNull().collectLatest {
      JdkDetectionUtilDetectJavaRuntimeFromBackendInlinedWithProjectRootServiceClosure1x2(
        projectRootEntity,
        configuratorId,
      )(it as FleetJdkFinderService)
    }
  }
}

internal suspend fun detectJenvJavaRuntime(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  change {
    JdkDetectionUtilDetectJenvJavaRuntimeClosure2(
      projectRootEntity,
      configuratorId,
    )(this)
  }
}

internal suspend fun watchJenvJavaVersionConfig(
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  // A coroutine is launched for each jenv version document entity. It returns early when the
  // document has no location or parent, lies outside this project root, or has no known host.
  launchOnEachEntity<JenvJavaVersionDocumentEntity> { documentEntity ->
    val javaVersionConfigFileAddress = documentEntity.document.locationFileAddress ?: return@launchOnEachEntity
    val projectRootPath = javaVersionConfigFileAddress.parent() ?: return@launchOnEachEntity

    // Only react on the config file located in the root of the current project
    if (projectRootPath != projectRootEntity.fileAddress) return@launchOnEachEntity

    val host = Host.lookup(projectRootPath.hostId) ?: return@launchOnEachEntity

    // The watch runs inside durable, like the other long-running watchers here.
    durable {
      watchJenvJavaVersionConfigFile(host, javaVersionConfigFileAddress, projectRootEntity, configuratorId)
    }
  }
}

internal suspend fun updateRuntimeProvidedByJenv(
  projectRootEntity: SharedProjectRootEntity,
  host: Host,
  configuratorId: ConfiguratorId,
) {
  // A null result is still passed on, with an empty runtime list by default, so jenv's stored
  // entry is updated even when jenv yields nothing.
  val runtime = findJavaRuntimeProvidedByJenv(projectRootEntity, host)

  // This fixed id keys the DetectedJavaRuntimeEntity for the jenv source, so each run updates the
  // same provider entry.
  val jenvJdkDetectorProviderId = ToolchainProviderId("Jenv JDK detector")

  // overrideDefault = true means that jenv versions are preferred above all others
  updateDetectedJavaRuntimes(
    projectRootEntity,
    configuratorId,
    jenvJdkDetectorProviderId,
    runtime,
    overrideDefault = true
  )
}
