/* Stand-in for the XML parser's element class (not the real library), over the JDK's parser: an
 * element of a document read by DOMParser, a view of the JDK's DOM element behind it. */
package oracle.xml.parser.v2;

import org.w3c.dom.Element;

/**
 * Every element reached from a document that DOMParser returns is an XMLElement, whether it was
 * reached through the document, a parent, a sibling or a node list. The same element always gives
 * back the same XMLElement object.
 */
public interface XMLElement extends Element
{
    /**
     * Returns the namespace URI that prefix is bound to where this element stands, taking the
     * declarations of this element and of its ancestors into account, or null when the prefix is
     * not bound. The prefix "#default" stands for the default namespace.
     */
    public String resolveNamespacePrefix(String prefix);
}
