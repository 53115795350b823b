/*
 * Supplies the ServletContext to use for a given context and resource provider.
 */
package oracle.jsp.provider;

import javax.servlet.ServletContext;

public interface ServletContextProvider
{
	ServletContext getServletContext(ServletContext inSC, JspResourceProvider rp); 
}
