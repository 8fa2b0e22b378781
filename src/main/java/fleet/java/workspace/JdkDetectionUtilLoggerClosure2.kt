/*
 * Supplies a logger whose name loggerNameFromSource derives from where an empty lambda is
 * declared.
 */
package fleet.java.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.loggerNameFromSource

internal object JdkDetectionUtilLoggerClosure2 : () -> KLogger {
  override fun invoke(): KLogger =
    KLoggers.logger(loggerNameFromSource {})
}
