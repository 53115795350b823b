package oracle.jsp.parse;

import java.io.Serializable;

/**
 * One block of generated Java lines and the JSP source it came from. The emitter records a block
 * each time the kind of code or the JSP position changes; the blocks of a page, in Java line
 * order, make the line map used for error reports and for the JSR-45 source map (SDE).
 */
public class LineInfoMapObj implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * The Java lines are the JSP lines one for one, from jspLineNum on (template text, scriptlets).
   */
  public static final int TRANSLATED = 1;
  /**
   * The Java lines are generated code belonging to the file as a whole.
   */
  public static final int GENERATED  = 2;
  /**
   * All the Java lines come from the one JSP line jspLineNum (an action, an expression).
   */
  public static final int USER       = 3;

  public int    lineType;
  public String jspFileName;
  public int    jspLineNum;
  // first and last Java line of the block, counted from 1
  public int    javaLineNum;
  public int    javaEndLineNum;


  public LineInfoMapObj()
  {
  }

  /**
   * The last Java line of the block; a block whose end was never set covers its first line only.
   */
  public int getJavaEndLineNum()
  {
    return javaEndLineNum < javaLineNum ? javaLineNum : javaEndLineNum;
  }

  /**
   * Finds the block that holds the given Java line. Blocks may nest (a block of generated code
   * inside a longer one), so the block starting last before the line wins. Returns null for a
   * null map or a line no block covers.
   */
  public static LineInfoMapObj matchMap(LineInfoMapObj[] map, int javaLine)
  {
    if (map == null)
      return null;
    LineInfoMapObj found = null;
    for (int i = 0; i < map.length; i++)
    {
      LineInfoMapObj m = map[i];
      if (m == null)
        continue;
      if (m.javaLineNum <= javaLine && javaLine <= m.getJavaEndLineNum())
      {
        if (found == null || m.javaLineNum >= found.javaLineNum)
          found = m;
      }
    }
    return found;
  }

  public String toString()
  {
    return "[" + lineType + " " + jspFileName + ":" + jspLineNum + " -> java " +
           javaLineNum + "-" + getJavaEndLineNum() + "]";
  }
}
