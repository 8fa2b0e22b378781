/*
 * Wraps execService for one project directory as a no-argument function that may return null.
 */
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.common.ExecService
import fleet.common.fs.execService

internal class ExecServiceLookup(
  private val projectDirectory: FileAddress,
) : () -> ExecService? {
  override fun invoke(): ExecService? =
    execService(projectDirectory)
}
