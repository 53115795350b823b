/* Stand-in for the XML parser's print driver (not the real library), over the JDK's DOM: writes a
 * node of a document read by DOMParser back out as XML markup. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element is written with its attributes and all its content, child elements going through
 * printElement again so that a subclass can lay each of them out. The driver itself adds no
 * whitespace: line breaks and indentation come only from writeNewLine and writeIndent on out.
 */
public class XMLPrintDriver
{
    protected XMLOutputStream out;

    /**
     * Writes UTF-8 to os.
     */
    public XMLPrintDriver(OutputStream os)
    {
        out = new XMLOutputStream(os);
    }

    public XMLPrintDriver(PrintWriter pw)
    {
        out = new XMLOutputStream(pw);
    }

    /**
     * Writes the start tag with the attributes (namespace declarations among them), the content
     * one indent level deeper, and the end tag. An element without children is written as an
     * empty-element tag, e.g. &lt;a b="1"/&gt;.
     */
    public void printElement(XMLElement xe) throws IOException
    {
        String name = xe.getNodeName();
        StringBuffer sb = new StringBuffer();
        sb.append('<').append(name);
        NamedNodeMap attrs = xe.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node attr = attrs.item(i);
            sb.append(' ').append(attr.getNodeName()).append("=\"");
            sb.append(escape(attr.getNodeValue(), true)).append('"');
        }
        if (!xe.hasChildNodes())
        {
            out.write(sb.append("/>").toString());
            return;
        }
        out.write(sb.append('>').toString());

        out.addIndent(1);
        for (Node n = xe.getFirstChild(); n != null; n = n.getNextSibling())
        {
            printChild(n);
        }
        out.addIndent(-1);

        out.write("</" + name + ">");
    }

    private void printChild(Node n) throws IOException
    {
        switch (n.getNodeType())
        {
            case Node.ELEMENT_NODE:
                printElement((XMLElement) n);
                break;
            case Node.TEXT_NODE:
                out.write(escape(n.getNodeValue(), false));
                break;
            case Node.CDATA_SECTION_NODE:
                out.write("<![CDATA[" + n.getNodeValue() + "]]>");
                break;
            case Node.COMMENT_NODE:
                out.write("<!--" + n.getNodeValue() + "-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                String data = n.getNodeValue();
                out.write("<?" + n.getNodeName()
                          + ((data == null || data.length() == 0) ? "" : " " + data) + "?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                out.write("&" + n.getNodeName() + ";");
                break;
        }
    }

    /**
     * Escapes the characters that would end or break the markup: &amp;, &lt;, &gt; and carriage
     * returns (which a parser would turn into line feeds) always, and in an attribute value also
     * the double quote and the line feeds and tabs that a parser would turn into spaces.
     */
    private static String escape(String s, boolean attribute)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                case '\n':
                    sb.append(attribute ? "&#10;" : "\n");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append(attribute ? "&#9;" : "\t");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
