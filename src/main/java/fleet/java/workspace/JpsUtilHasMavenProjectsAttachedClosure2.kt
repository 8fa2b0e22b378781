/*
 * Predicate that is true for an XML component whose name attribute equals MavenProjectsManager.
 */
package fleet.java.workspace

import com.intellij.util.xml.dom.XmlElement

internal object JpsUtilHasMavenProjectsAttachedClosure2 : (XmlElement) -> Boolean {

  override fun invoke(component: XmlElement): Boolean {
    return component.getAttributeValue("name") == "MavenProjectsManager"
  }
}
