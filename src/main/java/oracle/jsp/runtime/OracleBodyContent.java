/*
 * Buffers a tag body in a private OracleJspWriter: every print, println and write goes to that
 * buffer, and getString, getReader and writeOut read it back. The JspWriter passed to the
 * constructor is kept by BodyContent as the enclosing writer and receives nothing from these
 * methods.
 */
package oracle.jsp.runtime;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 *  The <tt>OracleBodyContent</tt> buffers body content
 *  in an internal <tt>OracleJspWriter</tt>.
 */
public class OracleBodyContent extends BodyContent 
{
	/**
	 * 4096*4 = 16384 characters, used only to size the buffer below.
	 */
	public final int INIT_BUFFER_SIZE = 4096*4;
	/**
	 * Created with each instance, so every body content has its own buffer.
	 */
	private OracleJspWriter bufWriter = new OracleJspWriter(INIT_BUFFER_SIZE);

    public OracleBodyContent(JspWriter out) {
		super(out);
	}
	
// Methods of BodyContent	

	public Reader getReader() { return bufWriter.getReader(); }
    public String getString() { return bufWriter.getString(); }
    /**
     * Nothing in the buffer reaches any writer until a caller passes one here.
     */
    public void writeOut(Writer out) throws IOException { 
		bufWriter.writeOut(out);
	}
	public void newLine() throws IOException { bufWriter.newLine(); }
	public void print(boolean b) throws IOException { bufWriter.print(b); }
	public void print(char c) throws IOException { bufWriter.print(c); } 
	public void print(int i) throws IOException { bufWriter.print(i); } 
	public void print(long l) throws IOException { bufWriter.print(l); } 
	public void print(float f) throws IOException { bufWriter.print(f); } 
	public void print(double d) throws IOException { bufWriter.print(d); } 
	public void print(char s[]) throws IOException { bufWriter.print(s); } 
	public void print(String s) throws IOException { bufWriter.print(s); } 
	public void print(Object obj) throws IOException { bufWriter.print(obj); } 
	public void println() throws IOException { bufWriter.println(); }
    public void println(boolean x) throws IOException { bufWriter.println(x); }
    public void println(char x) throws IOException { bufWriter.println(x); }
    public void println(int x) throws IOException { bufWriter.println(x); }
    public void println(long x) throws IOException { bufWriter.println(x); }
    public void println(float x) throws IOException { bufWriter.println(x); }
    public void println(double x) throws IOException { bufWriter.println(x); }
    public void println(char x[]) throws IOException { bufWriter.println(x); }
    public void println(String x) throws IOException { bufWriter.println(x); }
    public void println(Object x) throws IOException { bufWriter.println(x); }
	public void clear() throws IOException { bufWriter.clear(); }
	public void clearBuffer() throws IOException { bufWriter.clearBuffer(); }
	public void close() throws IOException { bufWriter.close(); }
	/**
	 * Taken from the buffer writer, not from the unbounded size that BodyContent gives the
	 * superclass.
	 */
	public int getRemaining() { return bufWriter.getRemaining(); }
	public void write(char cbuf[], int off, int len) throws IOException {
		bufWriter.write(cbuf, off, len); 
	}
}
