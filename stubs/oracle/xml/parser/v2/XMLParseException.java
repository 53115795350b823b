/* Stand-in for the XML parser's parse error (not the real library), over the JDK's parser: a
 * failure of DOMParser to read or validate a document, with where in the document it was found. */
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

/**
 * getMessage gives the parser's message; getLineNumber, getColumnNumber, getSystemId and
 * getPublicId tell where it happened (-1 or null when unknown).
 */
public class XMLParseException extends SAXParseException
{
    /**
     * Carries the message and position of an error the JDK's parser reported.
     */
    XMLParseException(SAXParseException e)
    {
        super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
              e.getColumnNumber());
    }
}
