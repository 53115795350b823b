package oracle.jsp.runtime;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * The <tt>BodyResponse</tt> class is used to wrap a response from a
 * servlet or JSP include-action tag. It performs specific filtering
 * of the methods outlined in the <tt>IncludeResponseWrapper</tt>
 * interface.
 * <p>
 *
 * The response wrapper can be instantiated with the filtering flag set
 * described below.
 *
 * @see IncludeResponseWrapper
 */
public class BodyResponse implements IncludeResponseWrapper {
  
    /**
     * Only IGNORE and FORBID are checked, so any other value acts like ALLOW_HEADER_CHANGES.
     */
    private int  headerChangesFlag;
    private HttpServletResponse origResponse;
	private ByteArrayServletOutputStream sos;
	private CharArrayWriter charBuf;
	private PrintWriter pw;

    // The message table for this class
    private static final String MSG_FILE = "oracle.jsp.runtime.LocalStrings";
    private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

    /**
     * Read once at class load; a missing key fails class initialization.
     */
    private static final String NOT_ALLOWED =
        msgs.getString("headers_not_allowed");

    //
    // Flag to be passed to the constructor.
    //
	public final static int ALLOW_HEADER_CHANGES = 0,
		IGNORE_HEADER_CHANGES = 1, FORBID_HEADER_CHANGES = 2;

    /**
     * Instantiates a new <tt>BodyResponse</tt> object with a
     * specified filtering behavior.
     */
    public BodyResponse(int headerChangesFlag,  HttpServletResponse origResponse) {
		this.headerChangesFlag = headerChangesFlag;
        this.origResponse   = origResponse;
    }

    /**
     * Adds a valid cookie to the response.
	 *
     */
    public void addCookie(Cookie cookie) {
		// The same gate is used by every header-changing method: IGNORE drops the call, FORBID
		// throws, and anything else passes it to origResponse.
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.addCookie( cookie );
    }

    /**
     * Gets whether the specified response header is set.
     */
    public boolean containsHeader(String header) { 
        // Reads pass through whatever the flag is.
        return origResponse.containsHeader(header);
  }

    //
    // URL encoding is delegated to the original response.
    //
    public String encodeURL(String URL) {
        return origResponse.encodeURL(URL);
	}
    public String encodeRedirectURL(String URL) {
		return origResponse.encodeRedirectURL(URL);
	}
    public String encodeUrl(String Url) {
		return origResponse.encodeUrl(Url);
	}
    public String encodeRedirectUrl(String Url) {
		return origResponse.encodeRedirectUrl(Url);
	}

    /**
     * Returns an error status code to the client.
     */
    public void sendError(int sc, String msg) throws IOException {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.sendError(sc, msg);
  }

    public void sendError(int sc) throws IOException {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.sendError(sc);
	}

    /**
     * Sends a redirect response.
     */
    public void sendRedirect(String path) throws IOException {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.sendRedirect(path);
  }

    /**
     * Sets a date value for the response header.
     */
    public void setDateHeader(String header, long date) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.setDateHeader(header, date);
	}

    /**
     * Adds a date value for the response header.
     */
    public void addDateHeader(String header, long date) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.addDateHeader(header, date);
	}

    /**
     * Sets a header for the response.
     */
    public void setHeader(String header, String str) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.setHeader(header, str);
	}

    /**
     * Adds a header for the response.
     */
    public void addHeader(String header, String str) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.addHeader(header, str);
	}

    /**
     * Sets an integer value for a response header.
     */
    public void setIntHeader(String header, int i) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.setIntHeader(header, i);
	}

    /**
     * Adds an integer value for a response header.
     */
    public void addIntHeader(String header, int i) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.addIntHeader(header, i);
	}

    /**
     * Sets a status code for the response.
     */
    public void setStatus(int sc) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.setStatus(sc);
	}
    public void setStatus(int sc, String msg) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

        origResponse.setStatus(sc, msg);
  }

    public String getCharacterEncoding() {
        return origResponse.getCharacterEncoding();
	}

    /**
     * Gets the servlet output stream
     */
    public ServletOutputStream getOutputStream() throws IOException {
		// The original response's stream is not asked for: body bytes are buffered in sos, and
		// taking it would leave the including page's writer refused and its output lost.

		// As with a servlet response, either the byte stream or the writer may be obtained, not
		// both.
		if (pw != null) { // if a writer has already been obtained
			throw new IllegalStateException(msgs.getString("writer_obtained"));
		}

		if (sos == null) sos = new ByteArrayServletOutputStream();

		return sos;
  }

    /**
     * Gets the servlet writer.
     */
    public PrintWriter getWriter() throws IOException {
		origResponse.getWriter(); // Check if response writer's available or not

		if (sos != null) { // If the outputstream has already been obtained
			throw new IllegalStateException(msgs.getString("outputstream_obtained"));
		}
		// Created once; later calls return the same writer.
		if (pw == null) {
			charBuf = new CharArrayWriter();
			pw = new PrintWriter(charBuf);
		}

		return pw;
  }

	/**
	 * Nothing reaches the client through this wrapper, so buffer sizing and flushing do nothing
	 * and isCommitted is always false.
	 */
	public void setBufferSize(int size) {}
	public int getBufferSize() { return origResponse.getBufferSize(); }
	public void flushBuffer() throws IOException {}
	public boolean isCommitted() { return false; }
	/**
	 * Clears only the buffered body; header changes already passed to origResponse stay.
	 */
	public void reset() { 
		if (sos != null ) sos.reset(); 
		if (charBuf != null ) charBuf.reset();
	}
	/**
	 * Null if the stream was never obtained.
	 */
	public byte[] getByteBuffer() {
		if (sos == null) return null;
		return sos.toByteArray();
	}
	/**
	 * Null if the writer was never obtained.
	 */
	public char[] getCharBuffer() {
		if (charBuf == null) return null;
		return charBuf.toCharArray();
	}
	public void setContentLength(int len) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}
		origResponse.setContentLength(len);
	}
	public void setContentType(String type) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

		origResponse.setContentType(type);
	}
	public void setLocale(Locale loc) {
		if (headerChangesFlag == IGNORE_HEADER_CHANGES) {
			return;
		}
		else if (headerChangesFlag == FORBID_HEADER_CHANGES) {
			throw new IllegalStateException( NOT_ALLOWED );
		}

		origResponse.setLocale(loc);
	}
	public Locale getLocale() { return origResponse.getLocale(); }
	public void resetBuffer() { reset(); }
	/**
	 * Unlike setContentType and setLocale, this is not gated by the flag.
	 */
	public void setCharacterEncoding(String charset) {
		origResponse.setCharacterEncoding(charset);
	}
	public String getContentType() {
		return origResponse.getContentType();
	}
}
