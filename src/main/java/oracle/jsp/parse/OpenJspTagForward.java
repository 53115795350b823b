package oracle.jsp.parse;

/** JSP TAG DESCRIPTION:
 * The forward tag hands the request to another resource of the application and ends the page.
 * <pre>
 * <jsp:forward page="relativeURL"/>
 * <jsp:forward page="relativeURL"> <jsp:param name="n" value="v"/> ... </jsp:forward>
 * </pre>
 * - page may be a request-time value; a relative path is resolved against the current page.
 * - each jsp:param is added to the forwarded request's parameters, in front of any of the same
 *   name.
 * Nothing of the page after the tag runs. The body and the params are handled as by include.
 */
public class OpenJspTagForward extends OpenJspTagInclude
{
  private static final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("page", 11, true)
  };

  public OpenJspTagForward()
  {
    htmlTag = "forward";
  }

  public OpenJspAVDesc[] getAVDescriptions() { return avList;}

  /**
   * After the forward the generated code leaves the page: _jspService returns; a tag's helper
   * method returns true, which makes its callers return in turn; a fragment, which cannot return
   * past its invoker, throws SkipPageException. The "if (true)" keeps javac from rejecting the
   * page code that follows as unreachable.
   */
  public void emitStart(JspEmitState st)
  {
    st.iprintln("{");
    st.indent();
    emitPageUrl(st, getAV(0), body);
    st.iprintln("pageContext.forward( __url);");
    st.undent();
    st.iprintln("}");
    if (st.isFromFragment())
      st.iprintln("if (true) throw new javax.servlet.jsp.SkipPageException();");
    else if (st.isHelperActive())
      st.iprintln("if (true) return true;");
    else
      st.iprintln("if (true) return;");
  }
}
