/* Stand-in for the database servlet engine's response implementation (not the real engine): a
 * servlet response that keeps its content type, encoding, locale and length until the first body
 * byte goes out, then outputs them and writes the body straight through to the response of the
 * container it runs in. */
package oracle.aurora.mts;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

public class ServletResponseImpl implements ServletResponse
{
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    /** The container's response the output goes to */
    private ServletResponse target;
    private String contentType;
    private String characterEncoding;
    private Locale locale;
    private int contentLength = -1;
    /** Set once the headers have been output */
    private boolean committed;
    private ServletOutputStream stream;
    private PrintWriter writer;

    /**
     * A response whose output goes to the given response of the container.
     */
    protected ServletResponseImpl(ServletResponse target)
    {
        this.target = target;
    }

    /**
     * A response on the same connection as the given one, starting from its content type,
     * encoding, locale, length and commit state. The body stream and writer are not shared.
     */
    protected ServletResponseImpl(ServletResponseImpl other)
    {
        copyState(other);
    }

    /**
     * Takes over the connection and the state of another response of this engine.
     */
    protected void absorb(ServletResponseImpl other)
    {
        copyState(other);
    }

    private void copyState(ServletResponseImpl other)
    {
        target = other.target;
        contentType = other.contentType;
        characterEncoding = other.characterEncoding;
        locale = other.locale;
        contentLength = other.contentLength;
        committed = other.committed;
    }

    /**
     * The container's response this one writes to.
     */
    protected ServletResponse getTarget()
    {
        return target;
    }

    /**
     * Outputs the content type, locale and length before the first body byte.
     */
    protected void outputHeaders()
        throws IOException
    {
        if (contentType != null)
            target.setContentType(getContentType());
        else if (characterEncoding != null)
            target.setCharacterEncoding(characterEncoding);
        if (locale != null)
            target.setLocale(locale);
        if (contentLength >= 0)
            target.setContentLength(contentLength);
    }

    /**
     * Outputs the headers once; later calls do nothing.
     */
    protected void commit()
        throws IOException
    {
        if (!committed)
        {
            committed = true;
            outputHeaders();
        }
    }

    public String getCharacterEncoding()
    {
        return characterEncoding != null ? characterEncoding : DEFAULT_ENCODING;
    }

    /**
     * The content type as set, with the charset added when one was set apart from it.
     */
    public String getContentType()
    {
        if (contentType == null)
            return null;
        if (characterEncoding == null || contentType.toLowerCase().indexOf("charset=") != -1)
            return contentType;
        return contentType + ";charset=" + characterEncoding;
    }

    public ServletOutputStream getOutputStream()
        throws IOException
    {
        if (writer != null)
            throw new IllegalStateException("getWriter() has already been called");
        if (stream == null)
            stream = new TargetStream();
        return stream;
    }

    public PrintWriter getWriter()
        throws IOException
    {
        if (stream != null)
            throw new IllegalStateException("getOutputStream() has already been called");
        if (writer == null)
            writer = new PrintWriter(new OutputStreamWriter(new TargetStream(),
                                                            getCharacterEncoding()));
        return writer;
    }

    /**
     * Ignored once the headers are out or the writer is obtained.
     */
    public void setCharacterEncoding(String charset)
    {
        if (committed || writer != null)
            return;
        characterEncoding = charset;
        if (contentType != null)
        {
            int i = contentType.toLowerCase().indexOf(";charset=");
            if (i != -1)
                contentType = contentType.substring(0, i);
        }
    }

    public void setContentLength(int len)
    {
        if (!committed)
            contentLength = len;
    }

    /**
     * A charset parameter in the type sets the character encoding too, unless the writer has
     * been obtained already.
     */
    public void setContentType(String type)
    {
        if (committed)
            return;
        contentType = type;
        if (type == null)
            return;
        int i = type.toLowerCase().indexOf("charset=");
        if (i != -1)
        {
            String charset = type.substring(i + "charset=".length()).trim();
            int end = charset.indexOf(';');
            if (end != -1)
                charset = charset.substring(0, end).trim();
            if (charset.length() > 1 && charset.charAt(0) == '"'
                && charset.charAt(charset.length() - 1) == '"')
                charset = charset.substring(1, charset.length() - 1);
            if (writer == null)
                characterEncoding = charset;
        }
    }

    public void setBufferSize(int size)
    {
        if (committed)
            throw new IllegalStateException("response already committed");
        target.setBufferSize(size);
    }

    public int getBufferSize()
    {
        return target.getBufferSize();
    }

    /**
     * Outputs the headers if they are not out yet and sends everything written so far.
     */
    public void flushBuffer()
        throws IOException
    {
        if (writer != null)
            writer.flush();
        commit();
        target.flushBuffer();
    }

    /**
     * Drops the body written so far that the container has not sent yet.
     */
    public void resetBuffer()
    {
        if (target.isCommitted())
            throw new IllegalStateException("response already committed");
        target.resetBuffer();
    }

    /**
     * True once the headers are out, or the container has sent part of the response.
     */
    public boolean isCommitted()
    {
        return committed || target.isCommitted();
    }

    /**
     * Forgets the content type, encoding, locale and length, and drops the unsent body. The
     * stream or writer already obtained stays in use.
     */
    public void reset()
    {
        if (target.isCommitted())
            throw new IllegalStateException("response already committed");
        target.reset();
        committed = false;
        contentType = null;
        if (writer == null)
            characterEncoding = null;
        locale = null;
        contentLength = -1;
    }

    public void setLocale(Locale loc)
    {
        if (!committed)
            locale = loc;
    }

    public Locale getLocale()
    {
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * The body stream: the headers go out before the first byte, then every byte goes to the
     * container's output stream.
     */
    private class TargetStream extends ServletOutputStream
    {
        public void write(int b)
            throws IOException
        {
            commit();
            target.getOutputStream().write(b);
        }

        public void write(byte[] b, int off, int len)
            throws IOException
        {
            if (len == 0)
                return;
            commit();
            target.getOutputStream().write(b, off, len);
        }

        public void flush()
            throws IOException
        {
            commit();
            target.getOutputStream().flush();
        }
    }
}
