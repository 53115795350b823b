package oracle.jsp.runtime;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * A servlet output stream that keeps every byte in memory. Include responses hand it out from
 * getOutputStream, so the included output can be read back with toByteArray.
 */
public class ByteArrayServletOutputStream extends ServletOutputStream
{
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public ByteArrayServletOutputStream()
	{
	}

	public void write(int b)
	{
		bytes.write(b);
	}

	public void write(byte[] b, int off, int len)
	{
		bytes.write(b, off, len);
	}

	/**
	 * Drops everything written so far; the stream stays usable.
	 */
	public void reset()
	{
		bytes.reset();
	}

	/**
	 * A copy of the bytes written since creation or the last reset.
	 */
	public byte[] toByteArray()
	{
		return bytes.toByteArray();
	}
}
