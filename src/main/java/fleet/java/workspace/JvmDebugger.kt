/*
 * Flags run tasks for automatic JVM debugger attachment with a meta entry set to "true", finds a
 * free socket port for debug tasks, builds the JDWP agent argument, and registers an output
 * processor for every run configuration.
 */
package fleet.java.workspace

import fleet.common.run.api.debug
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.RunTask
import fleet.util.NetUtils
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS

fun RunTask.withJvmAutoAttach(): RunTask = copy(meta = meta + (AUTO_ATTACH_JVM_DEBUGGER_META_KEY to "true"))

val RunTask.autoAttachJvmDebugger: Boolean
  get() = meta[AUTO_ATTACH_JVM_DEBUGGER_META_KEY] == "true"

/**
 * The port search runs again on every read; the value is null unless debug is set.
 */
val RunTask.debugPort: Int?
  get() = if (debug) {
    NetUtils.findAvailableSocketPort()
  }
  else null

fun buildJavaAgentDebugArgument(port: Int): String {
  return "-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=${NetUtils.localHost()}:$port"
}

private const val AUTO_ATTACH_JVM_DEBUGGER_META_KEY = "autoAttachJvmDebugger"

internal const val DEBUGGER_LISTENING_MESSAGE = "Listening for transport dt_socket at address: "

fun ContributionScope.createDebugExtensions() {
  new(WaitForAppStartedOutputProcessor::class) {
    type = ALL_RUN_CONFIGURATIONS
  }
}
