/*
 * Captures an included response's body in memory instead of sending it. getOutputStream collects
 * bytes into a ByteArrayServletOutputStream and getWriter collects characters into a
 * CharArrayWriter; the caller then reads them back through getByteBuffer or getCharBuffer. Only
 * one of the two kinds may be used per response. outputHeaders is empty, so this wrapper writes no
 * headers.
 */
package oracle.jsp.runtime;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;

import oracle.aurora.mts.ServletResponseImpl;
import oracle.aurora.mts.http.HttpResponseBase;

public class OseWrapperHttpResponseBase extends HttpResponseBase
    implements IncludeResponseWrapper
{

    public OseWrapperHttpResponseBase(HttpResponseBase httpresponsebase)
    {
        super(httpresponsebase);
    }

    /**
     * When the absorbed response is also such a wrapper, its buffers and writer are taken over as
     * well, so its captured output carries on here.
     */
    protected void absorb(ServletResponseImpl servletresponseimpl)
    {
        super.absorb(servletresponseimpl);
        if (servletresponseimpl instanceof OseWrapperHttpResponseBase)
        {
            OseWrapperHttpResponseBase osewrapperhttpresponsebase = (OseWrapperHttpResponseBase)servletresponseimpl;
            sos = osewrapperhttpresponsebase.sos;
            charBuf = osewrapperhttpresponsebase.charBuf;
            pw = osewrapperhttpresponsebase.pw;
        }
    }

    public byte[] getByteBuffer()
    {
        // Returns null when no byte stream was requested, which tells the caller that the body, if
        // any, is in the char buffer.
        return sos != null ? sos.toByteArray() : null;
    }

    public char[] getCharBuffer()
    {
        return charBuf != null ? charBuf.toCharArray() : null;
    }

    public ServletOutputStream getOutputStream()
        throws IOException
    {
        // The superclass result is discarded; only its side effects and exceptions matter here.
        super.getOutputStream();
        if (pw != null)
            throw new IllegalStateException("can't mix text and binary input");
        if (sos == null)
            sos = new ByteArrayServletOutputStream();
        return sos;
    }

    public PrintWriter getWriter()
        throws IOException
    {
        super.getWriter();
        if (sos != null)
            throw new IllegalStateException("can't mix text and binary input");
        if (pw == null)
        {
            charBuf = new CharArrayWriter();
            pw = new PrintWriter(charBuf);
        }
        return pw;
    }

    protected void outputHeaders()
        throws IOException
    {
    }

    /**
     * Empties the captured content but keeps the stream and writer, so the one-kind-only rule
     * still holds after a reset.
     */
    public void reset()
    {
        if (sos != null)
            sos.reset();
        if (charBuf != null)
            charBuf.reset();
    }

    private ByteArrayServletOutputStream sos;
    private CharArrayWriter charBuf;
    private PrintWriter pw;
}
