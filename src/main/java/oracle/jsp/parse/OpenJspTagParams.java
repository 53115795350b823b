package oracle.jsp.parse;

/** JSP TAG DESCRIPTION:
 * The params tag groups the jsp:param children of a jsp:plugin. It emits nothing itself: the
 * plugin writes each param as a PARAM element and as an EMBED attribute.
 * <pre>
 * <jsp:params> <jsp:param name="n" value="v"/> ... </jsp:params>
 * </pre>
 */
public class OpenJspTagParams extends OpenJspTagHandler
{
  private static final String[] subTags = new String[2];

  public OpenJspTagParams()
  {
    htmlTag      = "params";
    requiresBody = true;
    if (subTags[0] == null)
    {
      subTags[0] = ":param";
      subTags[1] = (OpenJspTagParam.class).getName();
    }
  }

  public String[] getSubTags()  { return subTags;}

  public boolean isTagValidInBody(JspParseState st, String tagStr,
                                  Class aClass, JspParseTag tag)
  {
    return aClass.equals(OpenJspTagParam.class);
  }

  public void addTagToBody(JspParseState st, JspParseTag tag)
    throws JspParseException
  {
    if (OpenJspTagParam.isChildTag(st, tag, "bad_text_in_plugin_param"))
      super.addTagToBody(st, tag);
  }

  /**
   * The params are written by the plugin.
   */
  public void emitTagBody(JspEmitState st)
  {
  }
}
