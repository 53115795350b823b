/*
 * Builds a JspUniversalHttpRequest for each request, passing the sessionSharing value set at that
 * moment, which starts as true; a change affects only requests made afterwards.
 */
package oracle.jsp.provider;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspUniversalRequestProvider implements HttpRequestProvider
{
		public HttpServletRequest getRequest
		(HttpServletRequest request, HttpServletResponse response, ServletContext sc, boolean translateParams)
		{
				return new JspUniversalHttpRequest(request, response, sc, translateParams, sessionSharing);
		}

		private boolean sessionSharing = true;

		public void setSessionSharing(boolean sessionSharing)
		{
				this.sessionSharing = sessionSharing;
		}
}
