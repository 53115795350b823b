/* Stand-in for the database servlet engine's HTTP response base class (not the real engine): keeps
 * the status, headers and cookies a servlet sets, outputs them to the response of the container
 * it runs in before the first body byte, and leaves URL encoding, errors and redirects to that
 * response. */
package oracle.aurora.mts.http;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import oracle.aurora.mts.ServletResponseImpl;

public class HttpResponseBase extends ServletResponseImpl
    implements HttpServletResponse
{
    private int status = SC_OK;
    private String statusMessage;
    /** Header names and values in the order they were set; a name may occur more than once */
    private List headerNames = new ArrayList();
    private List headerValues = new ArrayList();
    private List cookies = new ArrayList();

    /**
     * A response whose output goes to the given response of the container.
     */
    public HttpResponseBase(HttpServletResponse target)
    {
        super(target);
    }

    /**
     * A response on the same connection as the given one, starting from a copy of its status,
     * headers and cookies. The body stream and writer are not shared.
     */
    public HttpResponseBase(HttpResponseBase other)
    {
        super(other);
        copyHttpState(other);
    }

    /**
     * Takes over the connection and the state of another response of this engine, with its
     * status, headers and cookies when it is an HTTP response.
     */
    protected void absorb(ServletResponseImpl other)
    {
        super.absorb(other);
        if (other instanceof HttpResponseBase)
            copyHttpState((HttpResponseBase)other);
    }

    private void copyHttpState(HttpResponseBase other)
    {
        status = other.status;
        statusMessage = other.statusMessage;
        headerNames = new ArrayList(other.headerNames);
        headerValues = new ArrayList(other.headerValues);
        cookies = new ArrayList(other.cookies);
    }

    private HttpServletResponse httpTarget()
    {
        return (HttpServletResponse)getTarget();
    }

    /**
     * Outputs the status, headers and cookies, then the content type, locale and length.
     */
    protected void outputHeaders()
        throws IOException
    {
        HttpServletResponse target = httpTarget();
        if (statusMessage != null)
            target.setStatus(status, statusMessage);
        else
            target.setStatus(status);
        List written = new ArrayList();
        for (int i = 0; i < headerNames.size(); i++)
        {
            String name = (String)headerNames.get(i);
            String key = name.toLowerCase();
            if (written.contains(key))
                target.addHeader(name, (String)headerValues.get(i));
            else
            {
                target.setHeader(name, (String)headerValues.get(i));
                written.add(key);
            }
        }
        for (int i = 0; i < cookies.size(); i++)
            target.addCookie((Cookie)cookies.get(i));
        super.outputHeaders();
    }

    /**
     * Also forgets the status, headers and cookies.
     */
    public void reset()
    {
        super.reset();
        status = SC_OK;
        statusMessage = null;
        headerNames.clear();
        headerValues.clear();
        cookies.clear();
    }

    public void addCookie(Cookie cookie)
    {
        if (!isCommitted())
            cookies.add(cookie);
    }

    public boolean containsHeader(String name)
    {
        return indexOfHeader(name) != -1;
    }

    private int indexOfHeader(String name)
    {
        for (int i = 0; i < headerNames.size(); i++)
        {
            if (((String)headerNames.get(i)).equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public String encodeURL(String url)
    {
        return httpTarget().encodeURL(url);
    }

    public String encodeRedirectURL(String url)
    {
        return httpTarget().encodeRedirectURL(url);
    }

    public String encodeUrl(String url)
    {
        return encodeURL(url);
    }

    public String encodeRedirectUrl(String url)
    {
        return encodeRedirectURL(url);
    }

    /**
     * The error page is the container's; the headers set so far go out first.
     */
    public void sendError(int sc, String msg)
        throws IOException
    {
        if (isCommitted())
            throw new IllegalStateException("response already committed");
        commit();
        httpTarget().sendError(sc, msg);
    }

    public void sendError(int sc)
        throws IOException
    {
        if (isCommitted())
            throw new IllegalStateException("response already committed");
        commit();
        httpTarget().sendError(sc);
    }

    public void sendRedirect(String location)
        throws IOException
    {
        if (isCommitted())
            throw new IllegalStateException("response already committed");
        commit();
        httpTarget().sendRedirect(location);
    }

    public void setDateHeader(String name, long date)
    {
        setHeader(name, formatDate(date));
    }

    public void addDateHeader(String name, long date)
    {
        addHeader(name, formatDate(date));
    }

    /**
     * HTTP date format, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    private static String formatDate(long date)
    {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
                                                       Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(date));
    }

    /**
     * Replaces every value of the header, whatever the case of its name.
     */
    public void setHeader(String name, String value)
    {
        if (isCommitted())
            return;
        int i;
        while ((i = indexOfHeader(name)) != -1)
        {
            headerNames.remove(i);
            headerValues.remove(i);
        }
        addHeader(name, value);
    }

    public void addHeader(String name, String value)
    {
        if (isCommitted())
            return;
        headerNames.add(name);
        headerValues.add(value);
    }

    public void setIntHeader(String name, int value)
    {
        setHeader(name, String.valueOf(value));
    }

    public void addIntHeader(String name, int value)
    {
        addHeader(name, String.valueOf(value));
    }

    public void setStatus(int sc)
    {
        if (isCommitted())
            return;
        status = sc;
        statusMessage = null;
    }

    public void setStatus(int sc, String msg)
    {
        if (isCommitted())
            return;
        status = sc;
        statusMessage = msg;
    }
}
