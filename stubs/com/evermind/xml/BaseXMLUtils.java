/* Stand-in for the application server's XML helpers (not the real library): reads the text of
 * a DOM node. */
package com.evermind.xml;

import org.w3c.dom.Node;

public class BaseXMLUtils
{
    private BaseXMLUtils()
    {
    }

    /**
     * The text of a node, trimmed: for an element, its text and CDATA content (that of nested
     * elements included); for any other node, its value. Null for null.
     */
    public static String getStringValue(Node node)
    {
        if (node == null)
            return null;
        if (node.getNodeType() != Node.ELEMENT_NODE)
        {
            String value = node.getNodeValue();
            return (value == null) ? null : value.trim();
        }
        StringBuffer text = new StringBuffer();
        appendText(node, text);
        return text.toString().trim();
    }

    private static void appendText(Node node, StringBuffer text)
    {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
            short type = n.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
            else if (type == Node.ELEMENT_NODE || type == Node.ENTITY_REFERENCE_NODE)
                appendText(n, text);
        }
    }
}
