// Stand-in for part of the Fleet host: IntelliJ's read-only XML element, parsed with the JDK's XML parser.
package com.intellij.util.xml.dom

import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

class XmlElement(val name: String, val attributes: Map<String, String>, val children: List<XmlElement>) {
  fun getAttributeValue(name: String): String? = attributes[name]

  fun getChild(name: String): XmlElement? = children.firstOrNull { it.name == name }

  fun children(name: String): List<XmlElement> = children.filter { it.name == name }
}

fun readXmlAsModel(bytes: ByteArray): XmlElement {
  val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(bytes))
  return toXmlElement(document.documentElement)
}

private fun toXmlElement(element: Element): XmlElement {
  val attributes = (0 until element.attributes.length).associate { element.attributes.item(it).let { a -> a.nodeName to a.nodeValue } }
  // Text nodes are dropped here, so element text is lost; IntelliJ's XmlElement keeps that text as
  // its content.
  val children = (0 until element.childNodes.length).map { element.childNodes.item(it) }.filterIsInstance<Element>().map(::toXmlElement)
  return XmlElement(element.tagName, attributes, children)
}
