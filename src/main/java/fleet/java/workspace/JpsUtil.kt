/*
 * Reads a project's .idea XML files through FsService to decide whether the project holds Java
 * modules with source folders, or has Maven projects attached. Both checks go through readXml,
 * which turns a failed read or unparsable XML into null. As a result, a missing or broken file
 * gives false rather than an error.
 */
package fleet.java.workspace

import com.intellij.util.xml.dom.XmlElement
import com.intellij.util.xml.dom.readXmlAsModel
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.readFile
import fleet.common.FsService
import fleet.util.logging.KLogger

internal object JpsUtil {
  private val log: KLogger by lazy(JpsUtilLogClosure2)

  /** Whether a module of `.idea/modules.xml` is a Java module with a source folder. */
  suspend fun hasJavaModulesWithNonEmptySourceRoots(projectDir: ProtocolPath, fsService: FsService): Boolean {
    val modules = readXml(projectDir.child(".idea", "modules.xml"), fsService) ?: return false
    // Module paths come from the component/modules/module entries of modules.xml, and mapNotNull
    // drops any entry that the mapping closure returns null for.
    val modulesPaths = modules.children("component")
      .flatMap { it.children("modules") }
      .flatMap { it.children("module") }
      .mapNotNull(JpsUtilHasJavaModulesWithNonEmptySourceRootsModulesPathsClosure4("\$PROJECT_DIR\$/", projectDir))
    // any stops at the first matching module, and an unreadable module file counts as no match
    // because the null-safe type check fails.
    return modulesPaths.any { modulePath ->
      val module = readXml(modulePath, fsService)
      module?.getAttributeValue("type") == "JAVA_MODULE" &&
      module.children("component")
        .flatMap { it.children("content") }
        .any { it.children("sourceFolder").isNotEmpty() }
    }
  }

  /** Whether `.idea/misc.xml` has Maven projects attached. */
  suspend fun hasMavenProjectsAttached(projectDir: ProtocolPath, fsService: FsService): Boolean {
    val misc = readXml(projectDir.child(".idea", "misc.xml"), fsService) ?: return false
    return misc.children("component").any(JpsUtilHasMavenProjectsAttachedClosure2)
  }

  private suspend fun readXml(path: ProtocolPath, fsService: FsService): XmlElement? =
    when (val result = fsService.readFile(path)) {
      is RpcResult.Failure -> null
      is RpcResult.Success -> try {
        readXmlAsModel(result.value)
      }
      catch (e: Exception) {
        // Only parse errors are logged, while read failures return null silently.
        log.warn("Can't read ${path.joinToString()}: ${e.message}")
        null
      }
    }
}
