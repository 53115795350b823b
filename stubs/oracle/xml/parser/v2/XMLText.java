/* Stand-in for the XML parser's text node class (not the real library), over the JDK's parser: a
 * text node of a document read by DOMParser, a view of the JDK's DOM text node behind it. */
package oracle.xml.parser.v2;

import org.w3c.dom.Text;

/**
 * Character data of a document that DOMParser returns. CDATA sections are XMLCDATA nodes instead.
 */
public interface XMLText extends Text
{
}
