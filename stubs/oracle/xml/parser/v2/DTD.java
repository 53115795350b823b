/* Stand-in for the XML parser's DTD class (not the real library), over the JDK's parser: the
 * doctype of a document read by DOMParser, or a DTD read alone by DOMParser.parseDTD. */
package oracle.xml.parser.v2;

import org.w3c.dom.DocumentType;

/**
 * The public and system ids are those of the DOCTYPE declaration. The entities and notations are
 * those the DTD declares.
 */
public interface DTD extends DocumentType
{
}
