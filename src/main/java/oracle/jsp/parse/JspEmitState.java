package oracle.jsp.parse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The state of one emit pass: the writer the Java source goes to, its indentation, and what the
 * emitters share while walking the tree.
 * <p>
 * Output goes to the current printer. Tag helper methods are written to a second printer over
 * helperMethodWriter: savePrinter and createHelperPrinter switch to it, restorePrinter switches
 * back, and JspEmitter appends the collected methods after _jspService.
 * <p>
 * Every line written to the page's own writer is mapped to its JSP source in LineInfoMapObj
 * entries. The mapping kind follows the last printLineInfo* call: generated code maps to the file
 * only, translated code line by line from the current JSP line, user code to that one line.
 */
public class JspEmitState
{
  private static final String INDENT       = "  ";

  /**
   * Counts the classes emitted in this VM; used to build unique class names.
   */
  public static int emitCount = 0;

  public JspParseState  parseState;
  public Jsp2JavaParms  parms;

  public String         contentTypeUsed;
  public String         encodingUsed;

  /**
   * The Java line the next character goes to, counted from 1 on the page's writer.
   */
  public int            currentLine = 1;
  public LineInfoMapObj currentLineInfoMapObj;

  /**
   * Declarations of the page: an Integer JSP line and a String file name, then declaration text.
   */
  public Vector         declarations;

  /**
   * Scripting variables declared in the service method, mapped to the custom tag depth that
   * declared them.
   */
  public Hashtable      declaredVars;
  public Integer        prevDepth = new Integer(0);

  /**
   * The collected helper methods, or null when none was written.
   */
  public StringWriter   helperMethodWriter;

  /**
   * JSP file and line that the lines printed next come from.
   */
  public String         lineInfoFileName;
  public int            lineInfoLineNum;

  /**
   * Cleared while printing lines that get no mapping of their own.
   */
  public boolean        smapLineInfoNeeded = true;

  private PrintWriter   mainPrinter;
  private PrintWriter   printer;
  private PrintWriter   helperPrinter;
  private PrintWriter   savedPrinter;
  private int           savedIndent;
  private int           indentLevel;
  private boolean       atLineStart = true;
  // lineInfoLineNum as last seen by mapCurrentLine and the Java line it was first mapped to
  private int           markedJspLine = -1;
  private int           markedJavaLine;

  private int           lineType = LineInfoMapObj.GENERATED;
  private boolean       fromService;
  private boolean       fromDeclarations;
  private boolean       fromFragment;

  Vector                staticTexts = new Vector();
  private List<JspRTTag> deferredTags = new ArrayList<JspRTTag>();
  private Vector        lineMap = new Vector();
  int[]                 tagHelperCount = new int[1];
  private int           jspAttributeVarCount;

  public JspEmitState(PrintWriter out, JspParseState parseState)
  {
    this.mainPrinter = out;
    this.printer     = out;
    this.parseState  = parseState;
    this.parms       = parseState.parms;
    this.declarations = (parseState.declarations != null) ? parseState.declarations : new Vector();
  }

  /**
   * 0 for a page, 2 for a tag file; the emitter reads it from the parse state.
   */
  public void setPageType(int pageType)
  {
  }

  public String getDirectiveAttrValue(String directive, String attr)
  {
    return parseState.getDirectiveAttrValue(directive, attr);
  }

  // ---------------------------------------------------------------- printing

  public void indent()
  {
    indentLevel++;
  }

  public void undent()
  {
    if (indentLevel > 0)
      indentLevel--;
  }

  public void print(String s)
  {
    write(s);
  }

  public void println(String s)
  {
    write(s);
    write("\n");
  }

  /**
   * Prints s after the indentation of the current level.
   */
  public void iprint(String s)
  {
    write(indentString());
    write(s);
  }

  public void iprintln(String s)
  {
    write(indentString());
    write(s);
    write("\n");
  }

  private String indentString()
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < indentLevel; i++)
      sb.append(INDENT);
    return sb.toString();
  }

  /**
   * Writes s line by line so that every line of the page's writer gets counted and mapped.
   */
  private void write(String s)
  {
    if (s == null)
      s = "null";
    boolean main = (printer == mainPrinter);
    int start = 0;
    while (start <= s.length())
    {
      int nl = s.indexOf('\n', start);
      String part = (nl == -1) ? s.substring(start) : s.substring(start, nl);
      if (part.length() > 0)
      {
        if (main && atLineStart)
          mapCurrentLine();
        printer.print(part);
        atLineStart = false;
      }
      if (nl == -1)
        break;
      if (main && atLineStart)
        mapCurrentLine();
      printer.println();
      atLineStart = true;
      if (main)
        currentLine++;
      start = nl + 1;
    }
  }

  // ---------------------------------------------------------------- helper printer

  /**
   * Remembers the page's printer before switching to the helper printer. Does nothing while the
   * helper printer is already active.
   */
  public void savePrinter()
  {
    if (!isHelperActive())
    {
      savedPrinter = printer;
      savedIndent  = indentLevel;
    }
  }

  /**
   * Switches output to the helper methods, at class member indentation.
   */
  public void createHelperPrinter()
  {
    if (helperMethodWriter == null)
    {
      helperMethodWriter = new StringWriter();
      helperPrinter = new PrintWriter(helperMethodWriter);
    }
    if (!isHelperActive())
    {
      printer = helperPrinter;
      indentLevel = 0;
      atLineStart = true;
    }
  }

  public void closeHelperPrinter()
  {
    if (helperPrinter != null)
      helperPrinter.flush();
  }

  /**
   * Switches back to the printer remembered by savePrinter.
   */
  public void restorePrinter()
  {
    if (savedPrinter != null)
    {
      printer = savedPrinter;
      indentLevel = savedIndent;
      savedPrinter = null;
      atLineStart = true;
    }
  }

  public boolean isHelperActive()
  {
    return helperPrinter != null && printer == helperPrinter;
  }

  public void addDeferredJspRTTag(JspRTTag tag)
  {
    deferredTags.add(tag);
  }

  /**
   * Custom tags whose helper method is still to be written.
   */
  public List<JspRTTag> getDeferredJspRTTagList()
  {
    return deferredTags;
  }

  /**
   * A new number for each call, to make helper method names unique.
   */
  public int getTagHelperCount()
  {
    return ++tagHelperCount[0];
  }

  /**
   * A new variable name for the value of a &lt;jsp:attribute&gt;.
   */
  public String nextJspAttributeVariableName()
  {
    return "__ojsp_jspattr_" + (jspAttributeVarCount++);
  }

  /**
   * Template texts of the page, written by JspEmitter into the static text class. The page
   * refers to a text by its index here.
   */
  public Vector getStaticTexts()
  {
    return staticTexts;
  }

  // ---------------------------------------------------------------- context flags

  public boolean isFromService()
  {
    return fromService;
  }

  public void setFromService(boolean fromService)
  {
    this.fromService = fromService;
  }

  public void setFromDeclarations(boolean fromDeclarations)
  {
    this.fromDeclarations = fromDeclarations;
  }

  /**
   * True for the state a fragment body is emitted with.
   */
  public boolean isFromFragment()
  {
    return fromFragment;
  }

  public void setFromFragment(boolean fromFragment)
  {
    this.fromFragment = fromFragment;
  }

  // ---------------------------------------------------------------- line mapping

  public String getLineInfoFileName()
  {
    return lineInfoFileName;
  }

  public void printLineInfoFile(String fileName)
  {
    lineInfoFileName = fileName;
  }

  /**
   * The next lines come from the given JSP line (the column is not mapped).
   */
  public void printLineInfo(int jspLine, int column)
  {
    lineInfoLineNum = jspLine;
    markedJspLine = -1;
  }

  public void printLineInfoGenerated()
  {
    lineType = LineInfoMapObj.GENERATED;
  }

  public void printLineInfoTranslated()
  {
    lineType = LineInfoMapObj.TRANSLATED;
  }

  public void printLineInfoUser()
  {
    lineType = LineInfoMapObj.USER;
  }

  /**
   * Maps the line about to be written on the page's writer, extending the current entry when the
   * line continues it.
   */
  private void mapCurrentLine()
  {
    if (!smapLineInfoNeeded)
      return;
    int type = fromDeclarations ? LineInfoMapObj.TRANSLATED : lineType;
    if (markedJspLine != lineInfoLineNum)
    {
      markedJspLine = lineInfoLineNum;
      markedJavaLine = currentLine;
    }
    // The lines of one translated element (a scriptlet of several lines) follow its JSP lines.
    int jspLine = (type == LineInfoMapObj.TRANSLATED) ? lineInfoLineNum + currentLine - markedJavaLine
                                                      : lineInfoLineNum;
    LineInfoMapObj cur = currentLineInfoMapObj;
    if (cur != null && cur.lineType == type && cur.javaEndLineNum == currentLine - 1
        && sameFile(cur.jspFileName, lineInfoFileName))
    {
      boolean continues;
      if (type == LineInfoMapObj.TRANSLATED)
        continues = (cur.jspLineNum + (currentLine - cur.javaLineNum)) == jspLine;
      else if (type == LineInfoMapObj.USER)
        continues = cur.jspLineNum == jspLine;
      else
        continues = true;
      if (continues)
      {
        cur.javaEndLineNum = currentLine;
        return;
      }
    }
    newMap(type, jspLine, currentLine, currentLine);
  }

  private static boolean sameFile(String a, String b)
  {
    return (a == null) ? b == null : a.equals(b);
  }

  private LineInfoMapObj newMap(int type, int jspLine, int javaStart, int javaEnd)
  {
    LineInfoMapObj m = new LineInfoMapObj();
    m.lineType       = type;
    m.jspFileName    = lineInfoFileName;
    m.jspLineNum     = jspLine;
    m.javaLineNum    = javaStart;
    m.javaEndLineNum = javaEnd;
    lineMap.addElement(m);
    currentLineInfoMapObj = m;
    return m;
  }

  /**
   * The lines of a JSP document body text just printed follow the JSP lines one to one from
   * jspLine, since the document parser reports only where the text starts.
   */
  public void processSmapForXmlSrcBodyStr(int jspLine, String s, boolean closed)
  {
    if (!smapLineInfoNeeded || s == null || printer != mainPrinter)
      return;
    int breaks = 0;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == '\n')
        breaks++;
    int javaEnd = atLineStart ? currentLine - 1 : currentLine;
    int javaStart = currentLine - breaks;
    if (javaEnd < javaStart)
      return;
    for (int i = lineMap.size() - 1; i >= 0; i--)
    {
      LineInfoMapObj m = (LineInfoMapObj)lineMap.elementAt(i);
      if (m.javaLineNum < javaStart)
      {
        if (m.javaEndLineNum >= javaStart)
          m.javaEndLineNum = javaStart - 1;
        break;
      }
      lineMap.removeElementAt(i);
    }
    newMap(LineInfoMapObj.TRANSLATED, jspLine, javaStart, javaEnd);
  }

  /**
   * The line mapping of everything written so far on the page's writer.
   */
  public LineInfoMapObj[] getLineMapArray()
  {
    LineInfoMapObj[] result = new LineInfoMapObj[lineMap.size()];
    lineMap.copyInto(result);
    return result;
  }
}
