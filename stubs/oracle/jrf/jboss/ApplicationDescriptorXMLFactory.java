/* Stand-in for the platform layer's descriptor reader (not the real library), over the JDK's
 * DOM. It reads WEB-INF/jrf-jboss.xml of this form:
 *   <jrf-jboss>
 *     <library-ref>
 *       <library-name>NAME</library-name>
 *       <specification-version>1.0</specification-version>      (optional)
 *       <implementation-version>1.0.1</implementation-version>   (optional)
 *     </library-ref>
 *     ...
 *   </jrf-jboss>
 * A name may also be given as the name attribute of library-ref. */
package oracle.jrf.jboss;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ApplicationDescriptorXMLFactory
{
    public ApplicationDescriptorXMLFactory()
    {
    }

    /**
     * Reads a descriptor and closes the stream. A library-ref without a name is skipped.
     *
     * @throws IllegalArgumentException if the stream is not a well-formed XML document
     */
    public ApplicationDescriptor parse(InputStream in)
    {
        Document doc;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver()
                {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
            doc = builder.parse(in);
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalArgumentException("Unable to read the application descriptor: " + e, e);
        }
        catch (SAXException e)
        {
            throw new IllegalArgumentException("Unable to read the application descriptor: " + e, e);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Unable to read the application descriptor: " + e, e);
        }
        finally
        {
            try { in.close(); } catch (IOException e) { }
        }

        List<LibraryRef> refs = new ArrayList<LibraryRef>();
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() != Node.ELEMENT_NODE || !"library-ref".equals(n.getNodeName()))
                continue;
            Element ref = (Element) n;
            String name = childText(ref, "library-name");
            if (name == null && ref.getAttribute("name").length() > 0)
                name = ref.getAttribute("name").trim();
            if (name == null)
                continue;
            refs.add(new LibraryRef(name, childText(ref, "specification-version"),
                                    childText(ref, "implementation-version")));
        }
        return new ApplicationDescriptor(refs);
    }

    private static String childText(Element parent, String name)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
            {
                String text = n.getTextContent().trim();
                return (text.length() == 0) ? null : text;
            }
        }
        return null;
    }
}
