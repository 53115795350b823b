/* Stand-in for the XML parser's document class (not the real library), over the JDK's parser: the
 * document that DOMParser returns, a view of the JDK's DOM document behind it. */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

/**
 * The nodes it hands out are views too: elements are XMLElement, text is XMLText, CDATA sections
 * are XMLCDATA and the doctype is a DTD. getXmlEncoding gives the encoding named by the XML
 * declaration, or null when the document has none.
 */
public interface XMLDocument extends Document
{
}
