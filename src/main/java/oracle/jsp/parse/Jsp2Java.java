package oracle.jsp.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A translator from JSP source to Java source. The type argument picks what is translated: 0 a
 * page, 2 a tag file.
 */
public interface Jsp2Java
{
  /**
   * Translates the page or tag file read from the stream; the stream must support mark/reset so
   * that a byte order mark can be looked at first. Returns 0 on success and -1 when parse errors
   * were recorded.
   */
  public int transform(Jsp2JavaParms parms, InputStream in, Writer out, int type)
    throws JspParseException, IOException;

  /**
   * Translates a tag file read from an already decoded reader.
   */
  public int transform(Jsp2JavaParms parms, Reader in, Writer out, int type)
    throws JspParseException, JspEncodingException, IOException;
}
