package oracle.jsp.parse;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The code of one fragment being written: the body of a simple tag or a fragment jsp:attribute
 * becomes the invoke method of an inner class of the page. The body is emitted into getOut(),
 * an emit state of its own; JspFragmentSupport writes the classes at the end of the page.
 */
public class JspFragment
{
  private int           id;
  private String        parentVarName;
  private String        parentClassName;
  private StringWriter  code = new StringWriter();
  private JspEmitState  out;


  JspFragment(int id, JspEmitState st, String parentVarName, String parentClassName)
  {
    this.id = id;
    this.parentVarName = parentVarName;
    this.parentClassName = parentClassName;
    out = new JspEmitState(new PrintWriter(code), st.parseState);
    out.setPageType(st.parseState.isTagFile() ? 2 : 0);
    out.setFromFragment(true);
    out.declaredVars = new java.util.Hashtable();
    // template text goes into the page's table, which the fragment classes also refer to, and
    // helper methods are numbered with the page's so that their names stay unique
    out.staticTexts = st.getStaticTexts();
    out.tagHelperCount = st.tagHelperCount;
    // the body sits in invoke's try block inside the class
    out.indent();
    out.indent();
    out.indent();
  }

  /**
   * Where the body of the fragment is emitted.
   */
  public JspEmitState getOut()
  {
    return out;
  }

  public String getClassName()
  {
    return "__ojsp_Fragment_" + id;
  }

  String getParentVarName()
  {
    return parentVarName;
  }

  String getParentClassName()
  {
    return parentClassName;
  }

  String getCode()
  {
    return code.toString();
  }
}
