/*
 * Declares one lookup that returns the HTTP request to use, given the current request, response,
 * servlet context and a force flag.
 */
package oracle.jsp.provider;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Supplies the HTTP request to use.
 */
public interface HttpRequestProvider
{
   public HttpServletRequest
          getRequest( HttpServletRequest req,
                      HttpServletResponse res,
                      ServletContext app,
                      boolean force );
}
