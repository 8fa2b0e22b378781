// Stand-in for part of the Fleet host: loggers writing to stderr; info and debug only with -Dfleet.log=info|debug.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(val name: String) {
  private val level = System.getProperty("fleet.log") ?: "warn"
  val isDebugEnabled: Boolean get() = level == "debug"
  private val isInfoEnabled: Boolean get() = isDebugEnabled || level == "info"

  private fun log(level: String, message: Any?, throwable: Throwable? = null) {
    System.err.println("[$level] ${name.substringAfterLast('.')}: $message" + (throwable?.let { " ($it)" } ?: ""))
  }

  fun debug(message: Any?) { if (isDebugEnabled) log("debug", message) }
  fun debug(message: () -> Any?) { if (isDebugEnabled) log("debug", message()) }
  fun debug(throwable: Throwable, message: Any?) { if (isDebugEnabled) log("debug", message, throwable) }
  fun info(message: () -> Any?) { if (isInfoEnabled) log("info", message()) }
  fun warn(message: Any?) = log("warn", message)
  fun warn(message: () -> Any?) = log("warn", message())
  fun warn(throwable: Throwable, message: () -> Any?) = log("warn", message(), throwable)
}

object KLoggers {
  fun logger(name: String): KLogger = KLogger(name)
  fun logger(type: KClass<*>): KLogger = KLogger(type.java.name)
  fun logger(source: () -> Unit): KLogger = KLogger(loggerNameFromSource(source))
}

/** The name of the file or class that declares [source]. */
fun loggerNameFromSource(source: () -> Unit): String = source.javaClass.name.substringBefore('$')
