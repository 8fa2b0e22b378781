// Stand-in for part of the Fleet host: a running process as its output channels and its termination.
package fleet.api.exec

import fleet.rpc.core.Blob
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel

/** [termination] gives the exit code, or null where no process was started. */
class ExecApiProcess(
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val termination: Deferred<Int?> = CompletableDeferred<Int?>(value = null),
) {
  suspend fun waitFor(): Int? = termination.await()
}
