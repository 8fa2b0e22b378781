// Stand-in for part of the Fleet host: hosts and services; the only host is this machine.
package fleet.common.topology

import com.jetbrains.rhizomedb.HostEntity
import fleet.api.FsWatcher
import fleet.api.HostId
import fleet.api.LOCAL_HOST_ID
import fleet.api.Os
import fleet.common.ExecService
import fleet.common.FsService
import fleet.common.localExecService
import fleet.common.localFsService
import fleet.common.localOs

class Filesystem(val os: Os, val fs: FsService, val watch: FsWatcher) {
  companion object {
    private val local = Filesystem(localOs, localFsService, FsWatcher())

    fun lookup(hostId: HostId): Filesystem? = local.takeIf { hostId == LOCAL_HOST_ID }
  }
}

class Host(val hostId: HostId, val os: Os, val fs: Filesystem, val exec: ExecService) {
  companion object {
    fun lookup(hostId: HostId): Host? =
      Filesystem.lookup(hostId)?.let { Host(hostId, localOs, it, localExecService) }
  }
}

/** What serves a project root: its services refer to it. */
class ServiceProviderEntity : HostEntity()

abstract class ServiceEntity : HostEntity() {
  lateinit var provider: ServiceProviderEntity
}
