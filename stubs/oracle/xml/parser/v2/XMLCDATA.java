/* Stand-in for the XML parser's CDATA section class (not the real library), over the JDK's parser:
 * a CDATA section of a document read by DOMParser, a view of the JDK's DOM node behind it. */
package oracle.xml.parser.v2;

import org.w3c.dom.CDATASection;

/**
 * A CDATA section of a document that DOMParser returns. They are kept only while the parser
 * retains CDATA sections; otherwise their text is merged into the XMLText around them.
 */
public interface XMLCDATA extends CDATASection
{
}
