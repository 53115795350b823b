package oracle.jsp.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the source map of JSR-45 ("Debugging Support for Other Languages") for a generated
 * page class from its line map, e.g.
 * <pre>
 * SMAP
 * _hello.java
 * JSP
 * *S JSP
 * *F
 * + 0 hello.jsp
 * hello.jsp
 * *L
 * 1#0,3:58
 * 4#0:61,5
 * *E
 * </pre>
 * The text goes into the SourceDebugExtension attribute of the class or into a .smap file.
 */
public class SDE
{
  private static final String STRATUM = "JSP";


  /**
   * Blocks of translated lines map each JSP line to one Java line; blocks of one JSP line (user
   * code) map that line to all of their Java lines; generated blocks are left out.
   */
  public static String createSMAP(String javaFileName, LineInfoMapObj[] lineMap)
  {
    List files = new ArrayList();
    StringBuffer lines = new StringBuffer();

    if (lineMap != null)
    {
      for (int i = 0; i < lineMap.length; i++)
      {
        LineInfoMapObj m = lineMap[i];
        if (m == null || m.jspFileName == null || m.jspLineNum < 1 || m.javaLineNum < 1)
          continue;
        if (m.lineType != LineInfoMapObj.TRANSLATED && m.lineType != LineInfoMapObj.USER)
          continue;
        int fileId = files.indexOf(m.jspFileName);
        if (fileId == -1)
        {
          files.add(m.jspFileName);
          fileId = files.size() - 1;
        }
        int count = m.getJavaEndLineNum() - m.javaLineNum + 1;
        lines.append(m.jspLineNum).append('#').append(fileId);
        if (m.lineType == LineInfoMapObj.TRANSLATED)
        {
          // one Java line for each of count JSP lines
          if (count > 1)
            lines.append(',').append(count);
          lines.append(':').append(m.javaLineNum);
        }
        else
        {
          // one JSP line for count Java lines
          lines.append(':').append(m.javaLineNum);
          if (count > 1)
            lines.append(',').append(count);
        }
        lines.append('\n');
      }
    }

    StringBuffer sb = new StringBuffer();
    sb.append("SMAP\n");
    sb.append(javaFileName).append('\n');
    sb.append(STRATUM).append('\n');
    sb.append("*S ").append(STRATUM).append('\n');
    sb.append("*F\n");
    for (int i = 0; i < files.size(); i++)
    {
      String path = (String) files.get(i);
      String name = path.replace('\\', '/');
      int slash = name.lastIndexOf('/');
      String shortName = slash == -1 ? name : name.substring(slash + 1);
      String absName = name.startsWith("/") ? name.substring(1) : name;
      sb.append("+ ").append(i).append(' ').append(shortName).append('\n');
      sb.append(absName).append('\n');
    }
    sb.append("*L\n");
    sb.append(lines);
    sb.append("*E\n");
    return sb.toString();
  }
}
