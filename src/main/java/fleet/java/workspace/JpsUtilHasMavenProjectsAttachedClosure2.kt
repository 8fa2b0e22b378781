package fleet.java.workspace

import com.intellij.util.xml.dom.XmlElement

internal object JpsUtilHasMavenProjectsAttachedClosure2 : (XmlElement) -> Boolean {

  override fun invoke(it: XmlElement): Boolean {
    return it.getAttributeValue("name") == "MavenProjectsManager"
  }
}
