/*
 * Builds include-response wrappers for plain HttpServletResponse objects, using a BodyResponse
 * that ignores header changes made during the include.
 */
package oracle.jsp.runtime;

import javax.servlet.http.HttpServletResponse;

public class Servlet20InclRespGenerator
    implements IncludeResponseWrapperGenerator
{

    public Servlet20InclRespGenerator()
    {
    }

    public IncludeResponseWrapper generate(HttpServletResponse httpservletresponse)
    {
        return new BodyResponse(BodyResponse.IGNORE_HEADER_CHANGES, httpservletresponse);
    }
}
