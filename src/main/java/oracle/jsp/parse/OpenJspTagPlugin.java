package oracle.jsp.parse;

/** JSP TAG DESCRIPTION:
 * The plugin tag writes the HTML that makes a browser run an applet or a bean in the Java plugin:
 * an OBJECT element, with an EMBED element inside a COMMENT for browsers that do not know OBJECT.
 * <pre>
 * <jsp:plugin type="bean|applet" code="objectCode" codebase="objectCodebase"
 *             [align=".."] [archive=".."] [height=".."] [hspace=".."] [jreversion=".."]
 *             [name=".."] [vspace=".."] [width=".."] [title=".."] [mayscript="true|false"]
 *             [nspluginurl=".."] [iepluginurl=".."] >
 *   [<jsp:params> <jsp:param name="n" value="v"/> ... </jsp:params>]
 *   [<jsp:fallback> text shown when the plugin cannot start </jsp:fallback>]
 * </jsp:plugin>
 * </pre>
 * - height, width and the param values may be request-time values.
 * - each param becomes a PARAM element of the OBJECT and an attribute of the EMBED.
 * - the fallback is written inside NOEMBED.
 */
public class OpenJspTagPlugin extends OpenJspTagHandler
{
  /**
   * Class id of the Java plugin's ActiveX control, which OBJECT names to start it.
   */
  private static final String PLUGIN_CLASSID = "clsid:8AD9C840-044E-11D1-B3E9-00805F499D93";

  static private final String typeValidValues[] = { "bean", "applet" };

  /**
   * The order fixes the indices used below.
   */
  static private final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("type",        1,  true, false, typeValidValues),   // 0
    new OpenJspAVDesc("code",        1,  true),                           // 1
    new OpenJspAVDesc("codebase",    1,  false),                          // 2
    new OpenJspAVDesc("align",       1,  false),                          // 3
    new OpenJspAVDesc("archive",     1,  false),                          // 4
    new OpenJspAVDesc("height",      11, false),                          // 5
    new OpenJspAVDesc("hspace",      1,  false),                          // 6
    new OpenJspAVDesc("jreversion",  1,  false),                          // 7
    new OpenJspAVDesc("name",        1,  false),                          // 8
    new OpenJspAVDesc("vspace",      1,  false),                          // 9
    new OpenJspAVDesc("width",       11, false),                          // 10
    new OpenJspAVDesc("nspluginurl", 1,  false),                          // 11
    new OpenJspAVDesc("iepluginurl", 1,  false),                          // 12
    new OpenJspAVDesc("title",       1,  false),                          // 13
    new OpenJspAVDesc("mayscript",   2,  false)                           // 14
  };

  /**
   * Attributes copied as they are onto both OBJECT and EMBED: name in the HTML, index in avList.
   */
  static private final String layoutNames[] = { "width", "height", "hspace", "vspace",
                                                "align", "name", "title" };
  static private final int    layoutIdx[]   = { 10, 5, 6, 9, 3, 8, 13 };

  /**
   * Shared by all instances and filled by the first constructor.
   */
  private static final String[] subTags = new String[6];

  private boolean gotParams;
  private boolean gotFallback;

  public OpenJspTagPlugin()
  {
    htmlTag = "plugin";
    if (subTags[0] == null)
    {
      subTags[0] = ":params";
      subTags[1] = (OpenJspTagParams.class).getName();
      subTags[2] = ":fallback";
      subTags[3] = (OpenJspTagFallback.class).getName();
      subTags[4] = ":attribute";
      subTags[5] = (OpenJspTagAttribute.class).getName();
    }
  }

  public String[] getSubTags()              { return subTags;}
  public OpenJspAVDesc[] getAVDescriptions() { return avList;}

  /**
   * At most one params and one fallback, and jsp:attribute children for the attributes.
   */
  public boolean isTagValidInBody(JspParseState st, String tagStr,
                                  Class aClass, JspParseTag tag)
  {
    if (aClass.equals(OpenJspTagParams.class))
    {
      if (gotParams)
        return false;
      gotParams = true;
      return true;
    }
    if (aClass.equals(OpenJspTagFallback.class))
    {
      if (gotFallback)
        return false;
      gotFallback = true;
      return true;
    }
    return aClass.equals(OpenJspTagAttribute.class);
  }

  public void addTagToBody(JspParseState st, JspParseTag tag)
    throws JspParseException
  {
    if (OpenJspTagParam.isChildTag(st, tag, "bad_text_in_plugin"))
      super.addTagToBody(st, tag);
  }

  public void emitTagStart(JspEmitState st) throws JspEmitException
  {
    OpenJspTagParams params = getParamsTag();
    if (params != null)
      OpenJspTagParam.emitParamAttributes(st, params.body);
    super.emitTagStart(st);
  }

  /**
   * Writes the whole OBJECT element; the fallback child is emitted inside NOEMBED.
   */
  public void emitTagBody(JspEmitState st) throws JspEmitException
  {
    OpenJspTagParams paramsTag = getParamsTag();
    OpenJspTagParam[] params =
      (paramsTag != null) ? OpenJspTagParam.getParams(paramsTag.body) : new OpenJspTagParam[0];

    String mimeType = getAV(0).getStringValue().equalsIgnoreCase("bean")
                      ? "application/x-java-bean" : "application/x-java-applet";
    if (getAV(7).valueExists())
      mimeType = mimeType + ";version=" + getAV(7).getStringValue();

    // <OBJECT classid=... [layout] [codebase=iepluginurl]>
    emitText(st, "<OBJECT classid=\"" + PLUGIN_CLASSID + "\"");
    emitLayoutAttributes(st);
    emitAttribute(st, "codebase", getAV(12));
    emitText(st, ">\n");
    emitParam(st, "java_code", getAV(1));
    emitParam(st, "java_codebase", getAV(2));
    emitParam(st, "java_archive", getAV(4));
    emitParam(st, "mayscript", getAV(14));
    emitText(st, "<PARAM name=\"type\" value=\"" + mimeType + "\">\n");
    for (int i = 0; i < params.length; i++)
    {
      emitText(st, "<PARAM name=\"");
      emitValue(st, params[i].nameExpr(st));
      emitText(st, "\" value=\"");
      emitValue(st, params[i].valueExpr(st));
      emitText(st, "\">\n");
    }

    // <COMMENT><EMBED type=... [layout] [pluginspage=nspluginurl] java_code=... params>
    emitText(st, "<COMMENT>\n");
    emitText(st, "<EMBED type=\"" + mimeType + "\"");
    emitLayoutAttributes(st);
    emitAttribute(st, "pluginspage", getAV(11));
    emitAttribute(st, "java_code", getAV(1));
    emitAttribute(st, "java_codebase", getAV(2));
    emitAttribute(st, "java_archive", getAV(4));
    emitAttribute(st, "mayscript", getAV(14));
    for (int i = 0; i < params.length; i++)
    {
      emitText(st, " ");
      emitValue(st, params[i].nameExpr(st));
      emitText(st, "=\"");
      emitValue(st, params[i].valueExpr(st));
      emitText(st, "\"");
    }
    emitText(st, ">\n");
    emitText(st, "<NOEMBED>\n");
    for (int i = 0; i < body.size(); i++)
      if (body.elementAt(i) instanceof OpenJspTagFallback)
        ((OpenJspTagFallback) body.elementAt(i)).emit(st);
    emitText(st, "\n</NOEMBED>\n");
    emitText(st, "</EMBED>\n");
    emitText(st, "</COMMENT>\n");
    emitText(st, "</OBJECT>\n");
  }

  private OpenJspTagParams getParamsTag()
  {
    for (int i = 0; i < body.size(); i++)
      if (body.elementAt(i) instanceof OpenJspTagParams)
        return (OpenJspTagParams) body.elementAt(i);
    return null;
  }

  private void emitLayoutAttributes(JspEmitState st)
  {
    for (int i = 0; i < layoutNames.length; i++)
      emitAttribute(st, layoutNames[i], getAV(layoutIdx[i]));
  }

  /**
   * Writes ' name="value"' when the attribute has a value.
   */
  private void emitAttribute(JspEmitState st, String name, OpenJspAVInfo av)
  {
    if (!av.valueExists())
      return;
    emitText(st, " " + name + "=\"");
    emitValue(st, OpenJspTagParam.javaValue(st, av));
    emitText(st, "\"");
  }

  /**
   * Writes a PARAM element when the attribute has a value.
   */
  private void emitParam(JspEmitState st, String name, OpenJspAVInfo av)
  {
    if (!av.valueExists())
      return;
    emitText(st, "<PARAM name=\"" + name + "\" value=\"");
    emitValue(st, OpenJspTagParam.javaValue(st, av));
    emitText(st, "\">\n");
  }

  private void emitText(JspEmitState st, String text)
  {
    st.iprintln("out.print(\"" + JspParseTag.sanitizeQuotedString(text) + "\");");
  }

  private void emitValue(JspEmitState st, String javaExpr)
  {
    st.iprintln("out.print( " + javaExpr + ");");
  }
}
