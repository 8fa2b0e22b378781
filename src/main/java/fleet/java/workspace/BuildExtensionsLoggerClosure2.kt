package fleet.java.workspace

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

// Creates a logger named after the enclosing source
internal object BuildExtensionsLoggerClosure2 : Function0<KLogger> {
    /**
     * The empty lambda does nothing and is passed only for where it is written.
     */
    override fun invoke(): KLogger = KLoggers.logger {}
}
