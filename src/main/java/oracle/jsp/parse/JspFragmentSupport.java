package oracle.jsp.parse;

import java.util.Vector;

/**
 * Writes the fragments of a page. Where a fragment is passed (setJspBody, a fragment
 * attribute), openFragment prints the creation of an instance of its class; emit writes the
 * classes, one inner class of the page per fragment, after the service method, each followed by
 * the helper methods of the tags in it.
 * <pre>
 *   private class __ojsp_Fragment_0 extends javax.servlet.jsp.tagext.JspFragment {
 *     ...
 *     public void invoke(java.io.Writer __ojsp_writer) throws JspException {
 *       JspWriter out = ... pageContext.pushBody(__ojsp_writer) ...;
 *       try { body } ... finally { ... popBody ... }
 *     }
 *   }
 * </pre>
 */
public class JspFragmentSupport
{
  private static final String CLASSIC_TAGS_ARRAY = "__ojsp_classicTags";

  private Vector fragments = new Vector();


  /**
   * Starts a fragment whose parent tag is parentTag (null at the top level) and prints the
   * expression that creates it.
   */
  public JspFragment openFragment(JspEmitState st, JspRTTag parentTag)
  {
    String var = parentTag == null ? null : parentTag.getTagVarName();
    String cls = parentTag == null ? null : parentTag.getTagClassName();
    JspFragment frag = new JspFragment(fragments.size(), st, var, cls);
    fragments.addElement(frag);
    StringBuffer sb = new StringBuffer("new ").append(frag.getClassName()).append("(pageContext");
    sb.append(", ").append(var == null ? "null" : var);
    if (st.parseState.getTagUsageClassList() != null)
      sb.append(", ").append(CLASSIC_TAGS_ARRAY);
    sb.append(")");
    st.print(sb.toString());
    return frag;
  }

  /** The tags call this when a fragment ends; its code stays in the list until the page's end. */
  public void closeFragment(JspFragment frag)
  {
  }

  public boolean fragmentExists()
  {
    return fragments.size() > 0;
  }

  /**
   * Writes the fragment classes.
   */
  public void emit(JspEmitState st)
  {
    boolean classicArray = st.parseState.getTagUsageClassList() != null;
    for (int i = 0; i < fragments.size(); i++)
    {
      JspFragment f = (JspFragment) fragments.elementAt(i);
      String name = f.getClassName();
      String pType = f.getParentClassName() == null ? "JspTag" : f.getParentClassName();
      String pVar = f.getParentVarName() == null ? "__ojsp_parent" : f.getParentVarName();
      st.println("");
      st.iprintln("private class " + name + " extends javax.servlet.jsp.tagext.JspFragment {");
      st.indent();
      st.iprintln("private PageContext pageContext;");
      st.iprintln("private " + pType + " " + pVar + ";");
      if (classicArray)
        st.iprintln("private JspTag[] " + CLASSIC_TAGS_ARRAY + ";");
      st.iprintln(name + "(PageContext pageContext, " + pType + " " + pVar +
                  (classicArray ? ", JspTag[] " + CLASSIC_TAGS_ARRAY : "") + ") {");
      st.indent();
      st.iprintln("this.pageContext = pageContext;");
      st.iprintln("this." + pVar + " = " + pVar + ";");
      if (classicArray)
        st.iprintln("this." + CLASSIC_TAGS_ARRAY + " = " + CLASSIC_TAGS_ARRAY + ";");
      st.undent();
      st.iprintln("}");
      st.iprintln("public JspContext getJspContext() {");
      st.indent();
      st.iprintln("return pageContext;");
      st.undent();
      st.iprintln("}");
      st.iprintln("public void invoke(java.io.Writer __ojsp_writer) throws JspException {");
      st.indent();
      st.iprintln("JspWriter out = (__ojsp_writer == null) ? pageContext.getOut() : pageContext.pushBody(__ojsp_writer);");
      if (st.parseState.containsClassicTag)
        st.iprintln("int " + JspRTTag.COMMON_STARTEVAL + ";");
      st.iprintln("try {");
      st.print(f.getCode());
      st.iprintln("}");
      // helper methods of classic tags throw Throwable
      st.iprintln("catch (java.lang.Throwable __ojsp_e) {");
      st.indent();
      st.iprintln("if (__ojsp_e instanceof JspException) throw (JspException) __ojsp_e;");
      st.iprintln("if (__ojsp_e instanceof java.lang.RuntimeException) throw (java.lang.RuntimeException) __ojsp_e;");
      st.iprintln("if (__ojsp_e instanceof java.lang.Error) throw (java.lang.Error) __ojsp_e;");
      st.iprintln("throw new JspException(__ojsp_e);");
      st.undent();
      st.iprintln("}");
      st.iprintln("finally {");
      st.indent();
      st.iprintln("if (__ojsp_writer != null) pageContext.popBody();");
      st.undent();
      st.iprintln("}");
      st.undent();
      st.iprintln("}");
      st.undent();
      st.iprintln("}");
      // the helper methods of the tags in the fragment are methods of the page
      if (f.getOut().helperMethodWriter != null)
        st.print(f.getOut().helperMethodWriter.toString());
    }
  }
}
