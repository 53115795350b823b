/* Stand-in for the XML parser's output stream (not the real library), over the JDK: where
 * XMLPrintDriver writes its markup, with an indent level and a pretty or compact style. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Text goes straight through to the stream (as UTF-8) or the writer, which is flushed after each
 * write, so nothing waits in here for a flush or close that the caller never makes.
 */
public class XMLOutputStream
{
    /** Style in which writeNewLine and writeIndent write line breaks and indentation. */
    public static final int PRETTY = 1;

    /** Style in which writeNewLine and writeIndent write nothing. */
    public static final int COMPACT = 2;

    private static final String NEW_LINE = "\n";
    private static final String INDENT = "  ";

    private final OutputStream stream;
    private final PrintWriter writer;
    private int style = PRETTY;
    private int indentLevel = 0;

    XMLOutputStream(OutputStream stream)
    {
        this.stream = stream;
        this.writer = null;
    }

    XMLOutputStream(PrintWriter writer)
    {
        this.stream = null;
        this.writer = writer;
    }

    /**
     * PRETTY or COMPACT; it applies to the writeNewLine and writeIndent calls that follow.
     */
    public void setOutputStyle(int style)
    {
        this.style = style;
    }

    public void writeNewLine() throws IOException
    {
        if (style == PRETTY)
        {
            write(NEW_LINE);
        }
    }

    /**
     * Two spaces for each indent level; none while the level is zero or below.
     */
    public void writeIndent() throws IOException
    {
        if (style == PRETTY)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < indentLevel; i++)
            {
                sb.append(INDENT);
            }
            write(sb.toString());
        }
    }

    /**
     * Adds delta (which may be negative) to the indent level.
     */
    public void addIndent(int delta)
    {
        indentLevel += delta;
    }

    void write(String s) throws IOException
    {
        if (stream != null)
        {
            stream.write(s.getBytes("UTF-8"));
            stream.flush();
        }
        else
        {
            writer.write(s);
            // checkError flushes the writer and tells whether any write to it has failed.
            if (writer.checkError())
            {
                throw new IOException("cannot write to the PrintWriter");
            }
        }
    }
}
