// Stand-in for part of the Fleet host: the progress shown beside a run's output.
package fleet.common.run.api.output

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.HostEntity
import fleet.kernel.change
import kotlinx.coroutines.channels.ReceiveChannel

class ProgressOutputEntity : HostEntity() {
  var ratio: Float = 0f
  lateinit var entityWithOutput: Entity
}

suspend fun ProgressOutputEntity.updateFromChannel(channel: ReceiveChannel<Float>) {
  for (value in channel) {
    change { ratio = value }
  }
}
