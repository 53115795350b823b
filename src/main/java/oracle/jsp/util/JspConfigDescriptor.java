package oracle.jsp.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.jsp.logger.JspMessages;

/**
 * The JSP configuration of an application as its WEB-INF/web.xml declares it: the descriptor
 * version and the jsp-property-group elements of jsp-config, in document order.
 */
public class JspConfigDescriptor
{
    private static final String WEB_XML = "WEB-INF/web.xml";

    private boolean pre24WebXml = false;
    private List<JspPropertyGroup> propertyGroups = new ArrayList<JspPropertyGroup>();

    private JspConfigDescriptor()
    {
    }

    /**
     * Reads appRoot/WEB-INF/web.xml. With no application root (the application is not unpacked
     * on disk), no web.xml, or a web.xml that cannot be parsed (logged), the descriptor declares
     * nothing and is taken as a 2.4 or later one.
     *
     * @param appRoot file system root of the application, as JspUtil.getAppRootFromServletContext
     *        gives it, or null
     */
    public static JspConfigDescriptor retrieveJspConfig(String appRoot)
    {
        JspConfigDescriptor config = new JspConfigDescriptor();
        if (appRoot == null)
            return config;
        File webXml = new File(appRoot, WEB_XML);
        if (!webXml.isFile())
            return config;
        try
        {
            config.read(parse(webXml));
        }
        catch (IOException e)
        {
            JspMessages.warningErrorParsingWebXml(webXml.getPath(), e);
        }
        catch (SAXException e)
        {
            JspMessages.warningErrorParsingWebXml(webXml.getPath(), e);
        }
        catch (ParserConfigurationException e)
        {
            JspMessages.warningErrorParsingWebXml(webXml.getPath(), e);
        }
        return config;
    }

    /**
     * True for a web.xml older than Servlet 2.4: a version attribute below 2.4, or no version
     * attribute but a document type (the DTD-based 2.2 and 2.3 descriptors).
     */
    public boolean isPre24WebXml()
    {
        return pre24WebXml;
    }

    public boolean isJspPropertyGroupDefined()
    {
        return !propertyGroups.isEmpty();
    }

    /**
     * The property groups in the order of web.xml; the list cannot be changed.
     */
    public List<JspPropertyGroup> getProperties()
    {
        return Collections.unmodifiableList(propertyGroups);
    }

    private static Document parse(File webXml)
        throws IOException, SAXException, ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        factory.setIgnoringComments(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The DTDs and schemas of web.xml are never fetched: only the elements are read.
        builder.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
        return builder.parse(webXml);
    }

    private void read(Document doc)
    {
        Element webApp = doc.getDocumentElement();
        String version = webApp.getAttribute("version").trim();
        if (version.length() > 0)
        {
            try
            {
                pre24WebXml = Double.parseDouble(version) < 2.4;
            }
            catch (NumberFormatException e)
            {
                pre24WebXml = false;
            }
        }
        else
        {
            pre24WebXml = doc.getDoctype() != null;
        }

        int order = 0;
        for (Element jspConfig : children(webApp, "jsp-config"))
        {
            for (Element group : children(jspConfig, "jsp-property-group"))
            {
                propertyGroups.add(new JspPropertyGroup(group, order++));
            }
        }
    }

    private static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
                result.add((Element) n);
        }
        return result;
    }

    /** Element name without any namespace prefix. */
    private static String localName(Node n)
    {
        String name = n.getNodeName();
        int colon = name.indexOf(':');
        return (colon < 0) ? name : name.substring(colon + 1);
    }

    private static String text(Element e)
    {
        StringBuffer text = new StringBuffer();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(n.getNodeValue());
        }
        return text.toString().trim();
    }

    /**
     * One jsp-property-group. The flags are false and pageEncoding is "" where the group does not
     * set them, but isXML is null there, so that the file extension decides. Groups sort in the
     * order of web.xml.
     */
    public static class JspPropertyGroup implements Comparable<JspPropertyGroup>
    {
        public boolean elIgnored = false;
        public boolean scriptingInvalid = false;
        public Boolean isXML = null;
        public boolean trimDirectiveWhitespaces = false;
        public boolean deferredSyntaxAllowedAsLiteral = false;
        public String pageEncoding = "";
        /** Context-relative paths of include-prelude, in order. */
        public List<String> includePrelude = new ArrayList<String>();
        /** Context-relative paths of include-coda, in order. */
        public List<String> includeCoda = new ArrayList<String>();

        private List<String> urlPatterns = new ArrayList<String>();
        private int order;

        JspPropertyGroup(Element group, int order)
        {
            this.order = order;
            for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                String name = localName(n);
                String value = text((Element) n);
                if (name.equals("url-pattern"))
                    urlPatterns.add(value);
                else if (name.equals("el-ignored"))
                    elIgnored = Boolean.valueOf(value).booleanValue();
                else if (name.equals("scripting-invalid"))
                    scriptingInvalid = Boolean.valueOf(value).booleanValue();
                else if (name.equals("is-xml"))
                    isXML = Boolean.valueOf(value);
                else if (name.equals("trim-directive-whitespaces"))
                    trimDirectiveWhitespaces = Boolean.valueOf(value).booleanValue();
                else if (name.equals("deferred-syntax-allowed-as-literal"))
                    deferredSyntaxAllowedAsLiteral = Boolean.valueOf(value).booleanValue();
                else if (name.equals("page-encoding"))
                    pageEncoding = value;
                else if (name.equals("include-prelude"))
                    includePrelude.add(value);
                else if (name.equals("include-coda"))
                    includeCoda.add(value);
            }
        }

        /**
         * Whether one of the group's url-patterns maps the context-relative path.
         */
        public boolean match(String path)
        {
            return longestMatchingUrl(path).length() > 0;
        }

        /**
         * The longest of the group's url-patterns that maps path, or "" if none does. Patterns
         * follow the servlet mapping rules: an exact path, a "/dir/*" prefix (which also maps
         * "/dir" itself), a "*.ext" extension, and "/" or "/*" for every path.
         */
        public String longestMatchingUrl(String path)
        {
            String longest = "";
            for (String pattern : urlPatterns)
            {
                if (pattern.length() > longest.length() && matches(pattern, path))
                    longest = pattern;
            }
            return longest;
        }

        private static boolean matches(String pattern, String path)
        {
            if (pattern.length() == 0 || path == null)
                return false;
            if (pattern.equals("/") || pattern.equals("/*"))
                return true;
            if (pattern.startsWith("*."))
            {
                String target = path.substring(path.lastIndexOf('/') + 1);
                return target.endsWith(pattern.substring(1));
            }
            if (pattern.endsWith("/*"))
            {
                String prefix = pattern.substring(0, pattern.length() - 2);
                return path.equals(prefix) || path.startsWith(prefix + "/");
            }
            return pattern.equals(path);
        }

        public int compareTo(JspPropertyGroup other)
        {
            return (order < other.order) ? -1 : ((order == other.order) ? 0 : 1);
        }
    }
}
