/*
 * Watches the path of a jenv version file on the host and passes each event to a runtime
 * collector.
 */
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.api.watch
import fleet.common.fs.ConfiguratorId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Host
import kotlinx.coroutines.flow.onStart

internal suspend fun watchJenvJavaVersionConfigFile(
  host: Host,
  fileAddress: FileAddress,
  projectRootEntity: SharedProjectRootEntity,
  configuratorId: ConfiguratorId,
) {
  val path = fileAddress.path

  // onStart emits a rescan before any watch event, so the collector handles the file even if it
  // never changes.
  host.fs.watch.watch(path)
    .onStart { emitRescan(fileAddress) }
    .collect(JenvRuntimeCollector(projectRootEntity, host, configuratorId))
}
