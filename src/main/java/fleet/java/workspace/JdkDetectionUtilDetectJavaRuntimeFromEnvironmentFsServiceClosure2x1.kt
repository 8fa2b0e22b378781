/*
 * Wraps the file-system service lookup for one fixed project directory in a callable whose result
 * may be null.
 */
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.common.FsService
import fleet.common.fs.fsService

internal class JdkDetectionUtilDetectJavaRuntimeFromEnvironmentFsServiceClosure2x1(private val projectDirectory: FileAddress) : () -> FsService? {
  override fun invoke(): FsService? =
    fsService(projectDirectory)
}
