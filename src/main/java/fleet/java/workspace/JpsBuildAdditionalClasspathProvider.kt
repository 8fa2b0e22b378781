/*
 * Contribution point for entities that supply extra classpath entries for a JPS build run task
 * from the task and a string metadata map, with an optional order.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.java.protocol.JpsBuildRunTask
import fleet.kernel.plugins.ContributionPoint

@ContributionPoint
interface JpsBuildAdditionalClasspathProvider : LegacyEntity {
  suspend fun getAdditionalClasspathEntries(runTask: JpsBuildRunTask, meta: Map<String,String>): List<String>?
  var order: Int?
}
