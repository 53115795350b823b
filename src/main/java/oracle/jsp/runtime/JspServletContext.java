package oracle.jsp.runtime;

import java.util.Enumeration;

/**
 * The attribute methods of ServletContext plus destroy, for contexts the JSP runtime provides
 * itself (for example on servlet engines that have no attributes of their own). destroy lets the
 * application drop the context when it ends.
 */
public interface JspServletContext 
{
	Object getAttribute(String name);

	Enumeration getAttributeNames();

	void setAttribute(String name, Object value);

	void removeAttribute(String name);

	void destroy();
}
