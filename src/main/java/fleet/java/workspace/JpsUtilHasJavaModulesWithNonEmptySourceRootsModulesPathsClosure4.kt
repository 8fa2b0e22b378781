package fleet.java.workspace

import com.intellij.util.xml.dom.XmlElement
import fleet.api.ProtocolPath

// Resolves a module's "filepath" attribute against the project directory; null when it lies outside it.
internal class JpsUtilHasJavaModulesWithNonEmptySourceRootsModulesPathsClosure4(
  private val projectDirPrefix: String,
  private val projectDir: ProtocolPath,
) : (XmlElement) -> ProtocolPath? {
  override fun invoke(module: XmlElement): ProtocolPath? {
    val filePath = module.getAttributeValue("filepath")
    if (filePath != null && filePath.startsWith(projectDirPrefix)) {
      val relativePath = filePath.substring(projectDirPrefix.length)
      // Only a prefix match is accepted; the rest is split on "/", so prefix + "sub/a.iml" becomes
      // the segments ["sub", "a.iml"] under projectDir.
      return projectDir.child(relativePath.split("/"))
    }
    return null
  }
}
