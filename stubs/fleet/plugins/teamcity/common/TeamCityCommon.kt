// Stand-in for part of the Fleet host: the TeamCity test services of a run task type, kept as they are given.
package fleet.plugins.teamcity.common

import com.jetbrains.rhizomedb.HostEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.TaskType
import kotlin.reflect.KClass

class TeamCityServiceResolverEntity : HostEntity() {
  lateinit var type: TaskType
  lateinit var serviceType: KClass<*>
  var requiresSmartMode = false
}

inline fun <reified T : Any> ContributionScope.teamCityServiceResolvers(type: TaskType, requiresSmartMode: Boolean) {
  new(TeamCityServiceResolverEntity::class) {
    this.type = type
    serviceType = T::class
    this.requiresSmartMode = requiresSmartMode
  }
}
