/*
 * Supplies JSP pages a servlet context by wrapping the container's context and a resource provider
 * in a JspUniversalContext.
 */
package oracle.jsp.provider;

import javax.servlet.ServletContext;

public class JspUniversalContextProvider implements ServletContextProvider
{
  public ServletContext getServletContext( ServletContext context , JspResourceProvider resourceProvider)
  {
    return new JspUniversalContext( context, resourceProvider );
  }
}
