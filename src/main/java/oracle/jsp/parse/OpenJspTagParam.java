package oracle.jsp.parse;

import java.util.Vector;

/** JSP TAG DESCRIPTION:
 * The param tag gives a name/value pair to its enclosing include, forward or plugin (inside
 * params). It emits nothing itself: the enclosing tag reads the pair and writes it into the URL
 * of the page it calls, or into the plugin's PARAM elements.
 * <pre>
 * <jsp:param name="paramName" value="anyString"/>
 * </pre>
 * Both attributes may be request-time values, or be given by jsp:attribute children.
 */
public class OpenJspTagParam extends OpenJspTagHandler
{
  /**
   * 0 is name, 1 value.
   */
  private static final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("name",  11, true),
    new OpenJspAVDesc("value", 11, true)
  };

  private static final String[] subTags = new String[2];

  public OpenJspTagParam()
  {
    htmlTag = "param";
    if (subTags[0] == null)
    {
      subTags[0] = ":attribute";
      subTags[1] = (OpenJspTagAttribute.class).getName();
    }
  }

  public String[] getSubTags()              { return subTags;}
  public OpenJspAVDesc[] getAVDescriptions() { return avList;}

  /**
   * Only jsp:attribute children, for the name or the value, may stand in the body.
   */
  public boolean isTagValidInBody(JspParseState st, String tagStr,
                                  Class aClass, JspParseTag tag)
  {
    return aClass.equals(OpenJspTagAttribute.class);
  }

  public void addTagToBody(JspParseState st, JspParseTag tag)
    throws JspParseException
  {
    if (isChildTag(st, tag, "bad_text_inside"))
      super.addTagToBody(st, tag);
  }

  /**
   * Whether tag is to be added to the body of a tag that holds only tags (param, params and the
   * tags that take params): whitespace between the children is dropped, other text is an error
   * reported with the message msgKey, and kept only when the error does not stop the parse.
   */
  static boolean isChildTag(JspParseState st, JspParseTag tag, String msgKey)
    throws JspParseException
  {
    if (JspUtils.isTagWhitespace(tag))
      return false;
    return !(tag instanceof JspParseTagText)
           || !st.throwParseException(new JspParseException(st, msgs.getString(msgKey)));
  }

  /**
   * Emits the jsp:attribute children that give the name or value of each param in body, so
   * nameExpr and valueExpr can be used after this. The enclosing tag calls it before it writes
   * its own code.
   */
  static void emitParamAttributes(JspEmitState st, Vector body)
    throws JspEmitException
  {
    for (int i = 0; i < body.size(); i++)
      if (body.elementAt(i) instanceof OpenJspTagParam)
        ((OpenJspTagParam) body.elementAt(i)).emitJspAttributes(st);
  }

  /**
   * The jsp:param children in body, in source order.
   */
  static OpenJspTagParam[] getParams(Vector body)
  {
    Vector v = new Vector();
    for (int i = 0; i < body.size(); i++)
      if (body.elementAt(i) instanceof OpenJspTagParam)
        v.addElement(body.elementAt(i));
    OpenJspTagParam[] params = new OpenJspTagParam[v.size()];
    v.copyInto(params);
    return params;
  }

  /**
   * The name as a Java expression of type String.
   */
  String nameExpr(JspEmitState st)
  {
    return javaValue(st, getAV(0));
  }

  /**
   * The value as a Java expression of type String.
   */
  String valueExpr(JspEmitState st)
  {
    return javaValue(st, getAV(1));
  }

  /**
   * The Java text of a string attribute: the variable of an emitted jsp:attribute, the evaluation
   * of EL, or the attribute's expression (a quoted literal for a constant). A request-time
   * expression of another type is turned into a String at request time.
   */
  static String javaValue(JspEmitState st, OpenJspAVInfo av)
  {
    if (av.isJspAttribute())
      return av.getStringValue();
    String el = JspUtils.getELAttributeEmitString(st, av, false);
    if (el != null)
      return el;
    if (av.isExpression())
      return "OracleJspRuntime.toStr( " + av.getExpression() + ")";
    return av.getExpression();
  }

  /**
   * The whole param is written by the enclosing tag.
   */
  public void emitTagBody(JspEmitState st)
  {
  }
}
