package oracle.jsp.webutil.tagutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Runtime side of the JML styleSheet and transform tags: the XML that the tag's body wrote is
 * transformed with an XSLT stylesheet and the result is written to the page. The transformation
 * is done by the JDK's javax.xml.transform.
 */
public class JmlTransform
{
  private static final String MSG_FILE = "oracle.jsp.jml.LocalStrings";

  /**
   * Transforms the XML read from xml with the stylesheet at href and writes the result to out.
   * <p>
   * href is a full URL, a path from the application root ("/style/a.xsl"), or a path relative to
   * the requested page. An application path is read as a resource of the application; a path the
   * application cannot serve as a resource is fetched from this server by URL.
   *
   * @throws ServletException when no URL can be built from href, or the transformation fails
   */
  public static void transform(PageContext pageContext, Reader xml, Writer out, String href)
    throws ServletException, IOException
  {
    URL styleUrl = getStyleSheetURL(pageContext, href);
    InputStream styleIn = styleUrl.openStream();
    try
      {
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer =
          factory.newTransformer(new StreamSource(styleIn, styleUrl.toExternalForm()));
        transformer.transform(new StreamSource(xml), new StreamResult(out));
      }
    catch (TransformerException e)
      {
        throw new ServletException(e.getMessageAndLocation(), e);
      }
    finally
      {
        styleIn.close();
      }
  }

  private static URL getStyleSheetURL(PageContext pageContext, String href)
    throws ServletException
  {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    String appPath = request.getContextPath();
    try
      {
        // A full URL is used as it is.
        if (href.indexOf(':') > 0 && href.indexOf(':') < firstSlash(href))
          return new URL(href);

        // Otherwise make it a path from the application root.
        String path = href;
        if (!path.startsWith("/"))
          {
            String page = request.getServletPath();
            int idx = (page == null) ? -1 : page.lastIndexOf('/');
            path = ((idx == -1) ? "/" : page.substring(0, idx + 1)) + path;
          }

        URL resource = pageContext.getServletContext().getResource(path);
        if (resource != null)
          return resource;
        return new URL(request.getScheme(), request.getServerName(),
                       request.getServerPort(), appPath + path);
      }
    catch (MalformedURLException e)
      {
        ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);
        throw new ServletException(MessageFormat.format(msgs.getString("bad_url"),
                                                        request.getRequestURI(), appPath), e);
      }
  }

  /**
   * Index of the first '/', or the length when there is none: a ':' before it starts a scheme.
   */
  private static int firstSlash(String s)
  {
    int idx = s.indexOf('/');
    return (idx == -1) ? s.length() : idx;
  }
}
