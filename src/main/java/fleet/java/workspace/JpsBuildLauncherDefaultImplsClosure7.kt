/*
 * Formats a JpsSdk as name=path text, for example jdk=/opt/jdk.
 */
package fleet.java.workspace

import fleet.java.protocol.JpsSdk

internal object JpsBuildLauncherDefaultImplsClosure7 : (JpsSdk) -> CharSequence {
  override fun invoke(sdk: JpsSdk): CharSequence =
    "${sdk.name}=${sdk.path}"
}
