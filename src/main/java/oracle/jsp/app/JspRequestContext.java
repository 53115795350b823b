package oracle.jsp.app;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What the older JspServlet hands the application loader for one request: the servlet's config and
 * context, the request and response, and the alias root that maps the request to an application.
 */
public class JspRequestContext
{
  public ServletConfig servletConfig;
  public ServletContext servletContext;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public String aliasRoot;

  public JspRequestContext(ServletConfig servletConfig, ServletContext servletContext,
                           HttpServletRequest request, HttpServletResponse response)
  {
    this.servletConfig = servletConfig;
    this.servletContext = servletContext;
    this.request = request;
    this.response = response;
  }

  public HttpServletRequest getRequest()
  {
    return request;
  }

  public HttpServletResponse getResponse()
  {
    return response;
  }

  public ServletContext getServletContext()
  {
    return servletContext;
  }

  public void setAliasRoot(String aliasRoot)
  {
    this.aliasRoot = aliasRoot;
  }
}
