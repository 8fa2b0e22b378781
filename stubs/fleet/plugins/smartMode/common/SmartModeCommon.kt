// Stand-in for part of the Fleet host: the data of a problem shown to the user.
package fleet.plugins.smartMode.common

import kotlinx.serialization.Serializable

@Serializable
data class SmartModeProblem(val id: String)

@Serializable
data class ProblemData(val category: String? = null, val title: String? = null)

fun emptyProblemData(): ProblemData = ProblemData()

fun ProblemData.withCategory(category: String): ProblemData = copy(category = category)

fun ProblemData.withTitle(title: String): ProblemData = copy(title = title)
