/*
 * Flow collector that ignores the content of each file-system event it receives and treats every
 * emission as a signal to recompute the jenv-provided runtime for one project root on one host.
 */
package fleet.java.workspace

import fleet.api.FsEvent
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import kotlinx.coroutines.flow.FlowCollector

internal class JenvRuntimeCollector(
  private val projectRootEntity: SharedProjectRootEntity,
  private val host: Host,
  private val configuratorId: ConfiguratorId,
) : FlowCollector<FsEvent> {
  /**
   * The value is never read, so rescans and other events all lead to the same update call with the
   * fields fixed at construction.
   */
  override suspend fun emit(value: FsEvent) {
    updateRuntimeProvidedByJenv(
      projectRootEntity = projectRootEntity,
      host = host,
      configuratorId = configuratorId,
    )
  }
}
