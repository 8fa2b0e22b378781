// Stand-in for part of the Fleet host: keeping a provider's runtimes, and the problem shown when a project root has none.
package fleet.toolchain.workspace.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.HostEntity
import com.jetbrains.rhizomedb.byEntityType
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.queryAsFlow
import fleet.plugins.smartMode.common.ProblemData
import fleet.plugins.smartMode.common.SmartModeProblem
import fleet.toolchain.common.api.SharedRuntimeEntity
import fleet.toolchain.common.api.ToolchainProviderId
import fleet.toolchain.protocol.ToolchainDescription

fun ChangeScope.createOrUpdateSharedRuntimeEntity(
  projectRootEntity: SharedProjectRootEntity,
  runtimeDescriptions: List<ToolchainDescription>,
  provider: ToolchainProviderId,
  runtimeKind: String,
): SharedRuntimeEntity {
  val entity = byEntityType<SharedRuntimeEntity>().firstOrNull {
    it.projectRootUid == projectRootEntity.uid && it.provider == provider && it.kind == runtimeKind
  } ?: new(SharedRuntimeEntity::class) {
    projectRootUid = projectRootEntity.uid
    this.provider = provider
    kind = runtimeKind
  }
  entity.runtimes = runtimeDescriptions
  return entity
}

/** A configuration problem shown for a project root. */
class RuntimeConfigurationProblemEntity : HostEntity() {
  lateinit var projectRoot: SharedProjectRootEntity
  lateinit var problem: SmartModeProblem
  lateinit var data: ProblemData
}

/** Keeps the problem of [projectRootEntity] present exactly while none of [providers] has a runtime of [runtimeKind]. */
suspend fun runtimeConfigurationProblemWorker(
  projectRootEntity: SharedProjectRootEntity,
  metaName: String,
  runtimeKind: String,
  problem: SmartModeProblem,
  providers: Array<ToolchainProviderId>,
  problemData: () -> ProblemData,
) {
  queryAsFlow {
    byEntityType<SharedRuntimeEntity>().none {
      it.projectRootUid == projectRootEntity.uid && it.kind == runtimeKind && it.provider in providers && it.runtimes.isNotEmpty()
    }
  }.collect { missing ->
    change {
      val existing = byEntityType<RuntimeConfigurationProblemEntity>().filter { it.projectRoot == projectRootEntity && it.problem == problem }
      if (missing && existing.isEmpty()) {
        new(RuntimeConfigurationProblemEntity::class) {
          projectRoot = projectRootEntity
          this.problem = problem
          data = problemData()
        }
      }
      if (!missing) existing.forEach { delete(it) }
    }
  }
}
