/*
 * Extension that emits a rescan event for the path of a given file address into any flow collector
 * of file-system events.
 */
package fleet.java.workspace

import fleet.api.FileAddress
import fleet.api.FsEvent
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<FsEvent>.emitRescan(fileAddress: FileAddress) {
  emit(FsEvent.Rescan(path = fileAddress.path))
}
