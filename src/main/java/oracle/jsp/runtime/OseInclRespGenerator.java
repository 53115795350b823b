/*
 * Builds include-response wrappers around HttpResponseBase responses. generate casts its argument
 * first, so any other response type raises ClassCastException.
 */
package oracle.jsp.runtime;

import javax.servlet.http.HttpServletResponse;

import oracle.aurora.mts.http.HttpResponseBase;

public class OseInclRespGenerator
    implements IncludeResponseWrapperGenerator
{

    public OseInclRespGenerator()
    {
    }

    public IncludeResponseWrapper generate(HttpServletResponse httpservletresponse)
    {
        return new OseWrapperHttpResponseBase((HttpResponseBase)httpservletresponse);
    }
}
