package oracle.jsp.runtime;

import javax.servlet.http.HttpServletResponse;

/**
 * A response handed to an included page in place of the real one. The included output is kept in
 * memory, either as bytes (the page used getOutputStream) or as characters (the page used
 * getWriter), and the including page copies it into its own writer afterwards.
 *
 * @see IncludeResponseWrapperGenerator
 */
public interface IncludeResponseWrapper extends HttpServletResponse
{
	/**
	 * The bytes written through getOutputStream, or null if the stream was never obtained.
	 */
	byte[] getByteBuffer();

	/**
	 * The characters written through getWriter, or null if the writer was never obtained.
	 */
	char[] getCharBuffer();
}
