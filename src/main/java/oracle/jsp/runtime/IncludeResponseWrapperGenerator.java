package oracle.jsp.runtime;

import javax.servlet.http.HttpServletResponse;

/**
 * Makes the capturing response used when a page includes another one without flushing its own
 * buffer first. Each servlet engine gets the generator that fits its response classes.
 */
public interface IncludeResponseWrapperGenerator
{
	/**
	 * Returns a new wrapper around the given response; every call makes a fresh one.
	 */
	IncludeResponseWrapper generate(HttpServletResponse response);
}
