// Stand-in for part of the Fleet host: the file system and process services, of this machine only.
package fleet.common

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.LOCAL_HOST_ID
import fleet.api.Os
import fleet.api.ProtocolPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files

val localOs: Os = System.getProperty("os.name").let {
  when {
    it.startsWith("Windows") -> Os.Windows
    it.startsWith("Mac") -> Os.MacOs
    else -> Os.Linux
  }
}

class FsService(val hostId: HostId, val os: Os) {
  suspend fun createTempDir(): ProtocolPath = withContext(Dispatchers.IO) {
    ProtocolPath(Files.createTempDirectory("fleet").toString())
  }
}

class ExecService(val hostId: HostId, val os: Os, val environment: Map<String, String>)

val localFsService = FsService(LOCAL_HOST_ID, localOs)

val localExecService = ExecService(LOCAL_HOST_ID, localOs, System.getenv())

fun ExecService.fileAddress(path: String): Result<FileAddress> = ProtocolPath.parsePath(os, path).map { FileAddress(hostId, it) }
