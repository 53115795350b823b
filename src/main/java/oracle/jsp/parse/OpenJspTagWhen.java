/*
 * Turns an sml:when tag into a Java if block around its body. emitStart writes the condition
 * attribute's expression and indents, and emitEnd undents and closes the brace, so the two calls
 * must come in pairs.
 */
package oracle.jsp.parse;

///////////////////////////////////////////////////////////////////////////
//Implements an <sml:when> tag that evaluates a condition
//to decide whether its body is expanded.
///////////////////////////////////////////////////////////////////////////
public class OpenJspTagWhen extends OpenJspTagHandler
{
  private static final OpenJspAVDesc [] avList = new OpenJspAVDesc[1];

  public OpenJspTagWhen()
  {
    htmlTag = "when";
    requiresBody = true;
    // The descriptor array is static and shared by every instance, so it is filled only on the
    // first construction.
    if (avList[0] == null)
    {
      avList[0] = new OpenJspAVDesc("condition", 7, true);
    }
  }

  public OpenJspAVDesc[] getAVDescriptions() { return avList; }

  ///////////////////////////////////////////////////////////////////////////
  public void emitStart( JspEmitState st )
  {
    st.println( "if (" + getAV(0).getExpression() + ") {" );
    st.indent();
  }

  public void emitEnd( JspEmitState st )
  {
    st.undent();
    st.iprintln( "}" );
  }

}
