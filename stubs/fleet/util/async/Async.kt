// Stand-in for part of the Fleet host: running a block into a Result without swallowing cancellation.
package fleet.util.async

import kotlinx.coroutines.CancellationException

inline fun <T> catching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }
