// Stand-in for part of the Fleet host: run dependencies. There is no network here, so each one is resolved to what
// this machine holds: jps-wrapper to the classes of the stand-in JPS build (stubs/jps/wrapper), jps-standalone and
// kotlin-for-ide to the folder of the Kotlin runtime that build runs on.
package fleet.workspace.run.api.download

import fleet.api.FileAddress
import fleet.protocol.run.DownloadRunTask
import java.io.File

fun constructDownloadDependencies(workingDir: FileAddress, vararg dependencies: DownloadRunTask): Pair<List<DownloadRunTask>, List<String>> =
  dependencies.toList() to dependencies.map { localPath(it) }

private fun localPath(dependency: DownloadRunTask): String = when (dependency.name) {
  "jps-wrapper" -> codeSourceOf("jps.wrapper.MainKt")
  else -> File(codeSourceOf("kotlin.KotlinVersion")).parent
}

private fun codeSourceOf(className: String): String =
  File(Class.forName(className).protectionDomain.codeSource.location.toURI()).path
