package oracle.jsp.runtime;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ResourceBundle;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The <tt>OracleJspWriter</tt> is the JspWriter of the runtime. It works in one of three ways:
 * <ul>
 * <li>in memory (the <tt>int</tt> constructor): the buffer grows without limit and nothing is
 * ever sent anywhere; the text is read back with getString, getReader, getBufferAsString or
 * writeOut. Body contents and temporary page writers use this form.</li>
 * <li>over a response: text is buffered up to the page's buffer size and then written to the
 * response's writer, which is asked for only when the first characters go out, so a page can
 * still set headers until its buffer is first flushed.</li>
 * <li>over a writer: every write goes straight to the given writer (used by
 * PageContext.pushBody(Writer)).</li>
 * </ul>
 */
public class OracleJspWriter extends JspWriter
{
	// The message table for this class
	private static final String MSG_FILE = "oracle.jsp.runtime.LocalStrings";
	private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

	/**
	 * Buffer size used when a page asks for JspWriter.DEFAULT_BUFFER.
	 */
	static final int DEFAULT_BUFFER_SIZE = 8192;

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private char[] buf;
	private int count;
	/**
	 * True for the in-memory form: the buffer grows and is never flushed.
	 */
	private boolean inMemory;
	/**
	 * Set once characters have gone to the target (or flush was called), after which clear is no
	 * longer allowed.
	 */
	private boolean flushed;
	private boolean closed;
	private ServletResponse response;
	private Writer target;

	/**
	 * An in-memory writer whose buffer starts with room for <tt>initialSize</tt> characters and
	 * grows as needed.
	 */
	public OracleJspWriter(int initialSize)
	{
		super(UNBOUNDED_BUFFER, false);
		inMemory = true;
		buf = new char[initialSize > 0 ? initialSize : DEFAULT_BUFFER_SIZE];
	}

	/**
	 * A page writer over the response. A size of JspWriter.DEFAULT_BUFFER gives 8192 characters,
	 * and NO_BUFFER writes every call straight to the response's writer.
	 */
	OracleJspWriter(ServletResponse response, int bufferSize, boolean autoFlush)
	{
		super(bufferSize == DEFAULT_BUFFER ? DEFAULT_BUFFER_SIZE : (bufferSize < 0 ? DEFAULT_BUFFER_SIZE : bufferSize),
			  autoFlush);
		this.response = response;
		buf = new char[this.bufferSize > 0 ? this.bufferSize : 0];
	}

	/**
	 * An unbuffered writer passing everything to <tt>target</tt>.
	 */
	OracleJspWriter(Writer target)
	{
		super(NO_BUFFER, true);
		this.target = target;
		buf = new char[0];
	}

	/**
	 * Gets a writer for an HTML error or status report on the given response. When nothing has
	 * been committed yet, the buffered output is dropped and the content type is set to
	 * text/html, unless it is text/html with a charset already. If the page already took the
	 * response's output stream, the writer is built over that stream in the response's character
	 * encoding.
	 */
	public static PrintWriter acquireHTMLReportWriter(HttpServletResponse response)
		throws IOException
	{
		if (!response.isCommitted())
		{
			try
			{
				response.resetBuffer();
			}
			catch (IllegalStateException e) { }
			// a charset the caller chose for the report (default_error_encoding) is kept
			String type = response.getContentType();
			if (type == null || !type.toLowerCase().startsWith("text/html;"))
				response.setContentType("text/html");
		}
		try
		{
			return response.getWriter();
		}
		catch (IllegalStateException e)
		{
			// getOutputStream was already called on this response
			String encoding = response.getCharacterEncoding();
			if (encoding == null)
				encoding = "ISO-8859-1";
			return new PrintWriter(new OutputStreamWriter(response.getOutputStream(), encoding), true);
		}
	}

	private void ensureOpen() throws IOException
	{
		if (closed)
			throw new IOException(msgs.getString("write_failed"));
	}

	/**
	 * The writer characters go to, asked of the response the first time it is needed.
	 */
	private Writer getTarget() throws IOException
	{
		if (target == null)
		{
			if (response == null)
				throw new IOException(msgs.getString("no_response"));
			target = response.getWriter();
		}
		return target;
	}

	private void grow(int needed)
	{
		if (needed <= buf.length)
			return;
		int size = buf.length * 2;
		if (size < needed)
			size = needed;
		char[] larger = new char[size];
		System.arraycopy(buf, 0, larger, 0, count);
		buf = larger;
	}

	/**
	 * Writes the buffered characters to the target and empties the buffer. Does nothing for the
	 * in-memory form or when the buffer is empty.
	 */
	void flushBuffer() throws IOException
	{
		if (inMemory || count == 0)
			return;
		flushed = true;
		getTarget().write(buf, 0, count);
		count = 0;
	}

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		ensureOpen();
		if (off < 0 || len < 0 || off + len > cbuf.length)
			throw new IndexOutOfBoundsException();
		if (len == 0)
			return;
		if (inMemory)
		{
			grow(count + len);
			System.arraycopy(cbuf, off, buf, count, len);
			count += len;
			return;
		}
		if (bufferSize == 0)
		{
			flushed = true;
			getTarget().write(cbuf, off, len);
			return;
		}
		if (len > bufferSize - count)
		{
			// A page without autoFlush fails when its buffer would overflow.
			if (!autoFlush)
				throw new IOException(msgs.getString("buffer_over"));
			flushBuffer();
			if (len >= bufferSize)
			{
				flushed = true;
				getTarget().write(cbuf, off, len);
				return;
			}
		}
		System.arraycopy(cbuf, off, buf, count, len);
		count += len;
	}

	public void write(int c) throws IOException
	{
		ensureOpen();
		if (inMemory)
		{
			grow(count + 1);
			buf[count++] = (char) c;
		}
		else if (bufferSize > 0 && count < bufferSize)
			buf[count++] = (char) c;
		else
			write(new char[] {(char) c}, 0, 1);
	}

	public void write(String s, int off, int len) throws IOException
	{
		ensureOpen();
		if (len <= 0)
			return;
		if (inMemory)
		{
			grow(count + len);
			s.getChars(off, off + len, buf, count);
			count += len;
		}
		else if (bufferSize > 0 && len <= bufferSize - count)
		{
			s.getChars(off, off + len, buf, count);
			count += len;
		}
		else
		{
			char[] chars = new char[len];
			s.getChars(off, off + len, chars, 0);
			write(chars, 0, len);
		}
	}

	public void newLine() throws IOException { write(LINE_SEPARATOR); }

	public void print(boolean b) throws IOException { write(b ? "true" : "false"); }
	public void print(char c) throws IOException { write(c); }
	public void print(int i) throws IOException { write(String.valueOf(i)); }
	public void print(long l) throws IOException { write(String.valueOf(l)); }
	public void print(float f) throws IOException { write(String.valueOf(f)); }
	public void print(double d) throws IOException { write(String.valueOf(d)); }
	public void print(char s[]) throws IOException { write(s, 0, s.length); }
	public void print(String s) throws IOException { write(s == null ? "null" : s); }
	public void print(Object obj) throws IOException { write(String.valueOf(obj)); }

	public void println() throws IOException { newLine(); }
	public void println(boolean x) throws IOException { print(x); newLine(); }
	public void println(char x) throws IOException { print(x); newLine(); }
	public void println(int x) throws IOException { print(x); newLine(); }
	public void println(long x) throws IOException { print(x); newLine(); }
	public void println(float x) throws IOException { print(x); newLine(); }
	public void println(double x) throws IOException { print(x); newLine(); }
	public void println(char x[]) throws IOException { print(x); newLine(); }
	public void println(String x) throws IOException { print(x); newLine(); }
	public void println(Object x) throws IOException { print(x); newLine(); }

	/**
	 * Drops the buffered text. Once anything has gone to the client this is no longer possible
	 * and an IOException is thrown instead; the in-memory form can always be cleared.
	 */
	public void clear() throws IOException
	{
		if (!inMemory && flushed)
			throw new IOException(msgs.getString("buffer_written"));
		count = 0;
	}

	/**
	 * Drops the buffered text, even after an earlier flush.
	 */
	public void clearBuffer() throws IOException
	{
		count = 0;
	}

	/**
	 * Sends the buffer and flushes the target, which commits the response. The in-memory form has
	 * nowhere to flush to, so this does nothing there.
	 */
	public void flush() throws IOException
	{
		if (inMemory || closed)
			return;
		flushBuffer();
		flushed = true;
		getTarget().flush();
	}

	/**
	 * Flushes and then refuses further writes. The response's own writer is left open, since the
	 * container and any including page still use it.
	 */
	public void close() throws IOException
	{
		if (closed)
			return;
		if (!inMemory)
		{
			flushBuffer();
			if (target != null)
				target.flush();
		}
		closed = true;
	}

	/**
	 * Characters that still fit before the buffer is flushed (or, in memory, grown).
	 */
	public int getRemaining()
	{
		if (inMemory)
			return buf.length - count;
		return bufferSize > 0 ? bufferSize - count : 0;
	}

	/**
	 * A reader over a copy of the buffered text.
	 */
	public Reader getReader()
	{
		return new StringReader(getString());
	}

	public String getString()
	{
		return new String(buf, 0, count);
	}

	/**
	 * The buffered text; the same as getString.
	 */
	public String getBufferAsString()
	{
		return getString();
	}

	/**
	 * Writes the buffered text to <tt>out</tt>; the buffer keeps it.
	 */
	public void writeOut(Writer out) throws IOException
	{
		out.write(buf, 0, count);
	}
}
