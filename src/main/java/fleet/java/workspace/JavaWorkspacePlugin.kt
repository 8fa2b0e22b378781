/*
 * Plugin that, on load, registers the Java workspace's debug, JPS build and run, Java run and JVM
 * test extensions plus a singleton.
 */
package fleet.java.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class JavaWorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> = Companion

  override fun ContributionScope.load(pluginScope: PluginScope) {
    createDebugExtensions()
    createJpsBuildExtensions()
    createJpsRunExtensions()
    createJavaRunExtensions()
    createJvmTestExtensions()
    createSingleton()
  }

  /**
   * The companion doubles as the plugin's key.
   */
  companion object : Plugin.Key<Unit>
}
