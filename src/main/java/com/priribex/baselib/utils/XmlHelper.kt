/*
 * Parses XML with the JDK DOM parser and copies element text into new beans by reflection.
 */
package com.priribex.baselib.utils

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** Reads server answers into beans: each String field from the element of the same name. */
class XmlHelper private constructor() {

    /**
     * Makes one bean per element named tag, in document order, at any depth.
     */
    fun <T> getList(cls: Class<T>, xml: String, tag: String): MutableList<T> {
        val nodes = parse(xml).getElementsByTagName(tag)
        return (0 until nodes.length).mapTo(mutableListOf()) { fill(cls, nodes.item(it) as Element) }
    }

    /**
     * Fills from the whole document, so a field takes the first element of its name anywhere
     * inside, not only among direct children.
     */
    fun <T> getObject(cls: Class<T>, xml: String): T = fill(cls, parse(xml).documentElement)

    private fun parse(xml: String) =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))

    private fun <T> fill(cls: Class<T>, element: Element): T {
        // The class needs a no-argument constructor.
        val bean = cls.getDeclaredConstructor().newInstance()
        for (field in cls.declaredFields) {
            val nodes = element.getElementsByTagName(field.name)
            // Fields of other types, and names with no element, keep their defaults; textContent
            // has entities decoded, so A&amp;B becomes A&B.
            if (field.type == String::class.java && nodes.length > 0) {
                field.isAccessible = true
                field.set(bean, nodes.item(0).textContent)
            }
        }
        return bean
    }

    companion object {
        private val instance = XmlHelper()

        fun getInstance() = instance
    }
}
