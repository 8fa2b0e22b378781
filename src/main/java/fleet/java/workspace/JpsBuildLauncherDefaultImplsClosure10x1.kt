/*
 * Suspend callable that passes the project directory, the hotswap settings and the current
 * generated-files path to maybeReloadChangedClasses.
 */
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.java.common.RunHotswapSettings
import fleet.java.common.maybeReloadChangedClasses
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class JpsBuildLauncherDefaultImplsClosure10x1(
  private val projectDir: FileAddress,
  private val generatedFilesFilePath: AtomicReference<ProtocolPath?>,
  private val runHotswapSettings: RunHotswapSettings,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope argument is ignored. The path is read from the AtomicReference at call time, so a
   * value set after construction is seen, and it may be null.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    maybeReloadChangedClasses(
      projectDir = projectDir,
      absoluteGeneratedFilesFilepath = generatedFilesFilePath.get(),
      runHotswapSettings = runHotswapSettings
    )
  }
}
