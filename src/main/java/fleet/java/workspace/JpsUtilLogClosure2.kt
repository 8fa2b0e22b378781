/*
 * Returns a logger for the JpsUtil class, fetched anew on each invocation.
 */
package fleet.java.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object JpsUtilLogClosure2 : () -> KLogger {

  override fun invoke(): KLogger {
    return KLoggers.logger(JpsUtil::class)
  }
}
