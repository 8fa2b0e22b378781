// Stand-in for part of the Fleet host: the protocol types of paths, files, results and processes, over this machine.
package fleet.api

import fleet.common.ExecService
import fleet.common.FsService
import fleet.rpc.core.Blob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

typealias HostId = String

const val LOCAL_HOST_ID: HostId = "local"

enum class Os { Linux, MacOs, Windows }

fun isWindows(os: Os): Boolean = os == Os.Windows

@get:JvmName("osIsWindows")
val Os.isWindows: Boolean get() = this == Os.Windows

fun getPathSeparator(os: Os): String = if (os.isWindows) ";" else ":"

@Serializable
data class ProtocolPath(val path: String) {
  fun child(vararg names: String): ProtocolPath = child(names.toList())

  fun child(names: List<String>): ProtocolPath = ProtocolPath(names.fold(Path.of(path)) { p, name -> p.resolve(name) }.toString())

  fun joinToString(): String = path

  fun parent(): ProtocolPath? = Path.of(path).parent?.let { ProtocolPath(it.toString()) }

  companion object {
    fun of(path: String, os: Os): ProtocolPath = ProtocolPath(Path.of(path).normalize().toString())

    fun parsePath(os: Os, path: String): Result<ProtocolPath> = runCatching {
      require(Path.of(path).isAbsolute) { "Not an absolute path: $path" }
      of(path, os)
    }
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)

fun FileAddress.child(vararg names: String): FileAddress = FileAddress(hostId, path.child(*names))

fun FileAddress.parent(): FileAddress? = path.parent()?.let { FileAddress(hostId, it) }

/** The directories of the set that lie in no other directory of it. */
fun Set<FileAddress>.rootDirectories(): Set<FileAddress> =
  filterTo(LinkedHashSet()) { dir -> none { other -> other != dir && other.hostId == dir.hostId && Path.of(dir.path.path).startsWith(other.path.path) } }

@Serializable
data class ProjectRootId(val id: String)

enum class ProjectRootStatus { Loading, Ready }

fun isReadyForRequests(status: ProjectRootStatus): Boolean = status == ProjectRootStatus.Ready

@get:JvmName("statusIsReadyForRequests")
val ProjectRootStatus.isReadyForRequests: Boolean get() = isReadyForRequests(this)

class RpcError(val message: String)

sealed class RpcResult<out T> {
  data class Success<T>(val value: T) : RpcResult<T>()
  data class Failure(val error: RpcError) : RpcResult<Nothing>()

  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw ioException(error)
  }
}

fun ioException(error: RpcError): IOException = IOException(error.message)

sealed class FsEvent {
  data class Rescan(val path: ProtocolPath) : FsEvent()
  data class Changed(val path: ProtocolPath) : FsEvent()
}

suspend fun FsService.exists(path: ProtocolPath): Boolean = withContext(Dispatchers.IO) { File(path.path).exists() }

suspend fun FsService.readFile(path: ProtocolPath): RpcResult<ByteArray> = withContext(Dispatchers.IO) {
  try {
    RpcResult.Success(Files.readAllBytes(Path.of(path.path)))
  }
  catch (e: IOException) {
    RpcResult.Failure(RpcError("Can't read ${path.path}: $e"))
  }
}

suspend fun FsService.delete(path: ProtocolPath) {
  withContext(Dispatchers.IO) { File(path.path).deleteRecursively() }
}

suspend fun FsService.createFileThrowing(path: ProtocolPath, content: ByteArray) {
  withContext(Dispatchers.IO) { Files.write(Path.of(path.path), content) }
}

fun getEnvironment(exec: ExecService): Map<String, String> = exec.environment

@JvmName("environmentOf")
fun ExecService.getEnvironment(): Map<String, String> = environment

class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)

/** Runs a program to its end; fails when it can't be started or exits with non-zero. */
suspend fun ExecService.execute(executablePath: String, arguments: List<String>, workingDir: String): ExecResult =
  withContext(Dispatchers.IO) {
    val process = ProcessBuilder(listOf(executablePath) + arguments).directory(File(workingDir)).start()
    val stderr = CompletableFuture.supplyAsync { process.errorStream.readBytes().decodeToString() }
    val stdout = process.inputStream.readBytes().decodeToString()
    val exitCode = runInterruptible { process.waitFor() }
    if (exitCode != 0) throw IOException("$executablePath ${arguments.joinToString(" ")} exited with $exitCode: ${stderr.get()}")
    ExecResult(exitCode, stdout, stderr.get())
  }

/** Splits a stream of blobs into lines, without their line ends. */
fun Flow<Blob>.lines(): Flow<String> = flow {
  val pending = StringBuilder()
  collect { blob -> forEachLine(pending, blob) { emit(it.removeSuffix("\n").removeSuffix("\r")) } }
  if (pending.isNotEmpty()) emit(pending.toString())
}

/** Adds [blob] to [pending] and hands on each line it completes, with its line end. */
inline fun forEachLine(pending: StringBuilder, blob: Blob, onLine: (String) -> Unit) {
  pending.append(blob.bytes.decodeToString())
  while (true) {
    val end = pending.indexOf("\n").takeIf { it >= 0 } ?: break
    val line = pending.substring(0, end + 1)
    pending.delete(0, end + 1)
    onLine(line)
  }
}

/** File watching of this machine: a file's changes, seen by polling its size and time. */
class FsWatcher

fun FsWatcher.watch(path: ProtocolPath): Flow<FsEvent> = flow {
  val file = File(path.path)
  var last = file.lastModified() to file.length()
  while (true) {
    delay(300)
    val now = file.lastModified() to file.length()
    if (now != last) {
      last = now
      emit(FsEvent.Changed(path))
    }
  }
}.flowOn(Dispatchers.IO)
