// Stand-in for part of the Fleet host: small utilities (ids, version comparison, local network).
package fleet.util

import kotlinx.serialization.Serializable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

@Serializable
data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}

/** Compares versions part by part (numbers as numbers); a missing version is the lowest. */
fun compareVersionNumbers(versionString1: String?, versionString2: String?): Int {
  if (versionString1 == null || versionString2 == null) return compareValues(versionString1, versionString2)
  val parts1 = versionString1.split('.', '_', '-', '+')
  val parts2 = versionString2.split('.', '_', '-', '+')
  for (i in 0 until maxOf(parts1.size, parts2.size)) {
    val part1 = parts1.getOrNull(i) ?: return -1
    val part2 = parts2.getOrNull(i) ?: return 1
    val number1 = part1.toLongOrNull()
    val number2 = part2.toLongOrNull()
    val result = if (number1 != null && number2 != null) number1.compareTo(number2) else part1.compareTo(part2)
    if (result != 0) return result
  }
  return 0
}

object NetUtils {
  fun findAvailableSocketPort(): Int = ServerSocket(0).use { it.localPort }

  fun localHost(): String = InetAddress.getLoopbackAddress().hostAddress
}
