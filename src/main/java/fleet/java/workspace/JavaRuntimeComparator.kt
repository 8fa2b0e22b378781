/*
 * Orders Java runtime descriptions by the Java version read from each one's properties. The
 * comparison of the two version strings is handed to compareVersionNumbers.
 */
package fleet.java.workspace

import fleet.java.protocol.getJavaVersion
import fleet.toolchain.protocol.ToolchainDescription
import fleet.util.compareVersionNumbers

import java.util.Comparator

internal class JavaRuntimeComparator : Comparator<ToolchainDescription> {
  override fun compare(r1: ToolchainDescription, r2: ToolchainDescription): Int {
    return compareVersionNumbers(
      versionString1 = r1.properties.getJavaVersion(),
      versionString2 = r2.properties.getJavaVersion()
    )
  }
}
