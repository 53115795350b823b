package oracle.jsp.parse;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Emits a tag file as a simple tag handler: a SimpleTagSupport subclass with a setter per
 * attribute, setDynamicAttribute when the tag accepts dynamic attributes, and a doTag that runs
 * the tag file's body.
 * <p>
 * The body runs in the invoking page's context, so it finds the same implicit objects a page
 * does (pageContext, request, response, session, application, config, out, page) and jspContext.
 * While it runs,
 * every attribute (and the dynamic-attributes map) is a page-scope attribute of that context, as
 * are the NESTED variables it sets; their earlier values are put back when doTag ends. AT_BEGIN
 * and AT_END variables stay. A variable whose name the page chose through name-from-attribute is
 * handed over under that name: the page passes the map of tag-file names to page names with
 * setJspContext(JspContext, Map).
 */
public class TagFileEmitter extends JspEmitter
{
  private static final String ALIAS_MAP = "__ojsp_aliasMap";
  private static final String DYN_ATTRS = "__ojsp_dynamicAttrs";
  private static final String ATTR_PREFIX = "__ojsp_attr_";
  private static final String SAVED_PREFIX = "__ojsp_saved_";
  private static final String COPY_ALIAS = "__ojsp_copyAlias";
  /**
   * The method a tag file's jsp:invoke and jsp:doBody call before the fragment runs: it hands the
   * NESTED and AT_BEGIN variables the page names through name-from-attribute over to the page.
   */
  static final String SYNC_METHOD = "__ojsp_syncVars";

  private TagInfo tagInfo;
  private String tagInfoStr;
  private String clsName;

  /**
   * @param tagInfo the TagInfo made from the tag file's directives
   * @param tagInfoStr the Java expression statement that makes the same TagInfo from variables
   *        named tlib, tagAttributeInfo and tagVariableInfos
   */
  public TagFileEmitter(TagInfo tagInfo, String tagInfoStr)
  {
    this.tagInfo = tagInfo;
    this.tagInfoStr = tagInfoStr;
  }

  /**
   * The class is named after the tag class name of the tag file (without its package), or after
   * parms.className when that is set.
   */
  protected void emitClassDecl(JspEmitState st)
  {
    JspEmitState.emitCount++;
    if (st.parms.className != null)
      clsName = st.parms.className;
    else
    {
      String name = st.parms.tagClassName;
      if (name == null)
        name = tagInfo.getTagClassName();
      clsName = name.substring(name.lastIndexOf('.') + 1);
    }
    st.print("public class " + clsName + " extends javax.servlet.jsp.tagext.SimpleTagSupport ");
    if (tagInfo.hasDynamicAttributes())
      st.print("implements javax.servlet.jsp.tagext.DynamicAttributes ");
    st.println("{");
    st.println("");
  }

  /**
   * The tag file's declarations, then the attribute fields and setters, the dynamic attributes,
   * setJspContext with the alias map, and getTagInfo.
   */
  protected void emitDeclarations(JspEmitState st)
  {
    super.emitDeclarations(st);

    TagAttributeInfo[] attrs = getAttributes();
    for (int i = 0; i < attrs.length; i++)
    {
      String type = attributeType(attrs[i]);
      String field = ATTR_PREFIX + i;
      st.iprintln("private " + type + " " + field + ";");
      st.iprintln("public void " + setterName(attrs[i].getName()) + "(" + type + " value) {");
      st.indent();
      st.iprintln(field + " = value;");
      st.undent();
      st.iprintln("}");
      st.println("");
    }

    if (tagInfo.hasDynamicAttributes())
    {
      st.iprintln("private java.util.HashMap " + DYN_ATTRS + " = new java.util.HashMap();");
      st.iprintln("public void setDynamicAttribute(String uri, String localName, Object value) throws JspException {");
      st.indent();
      st.iprintln(DYN_ATTRS + ".put(localName, value);");
      st.undent();
      st.iprintln("}");
      st.println("");
    }

    st.iprintln("private java.util.Map " + ALIAS_MAP + ";");
    st.iprintln("public void setJspContext(JspContext ctx, java.util.Map aliasMap) {");
    st.indent();
    st.iprintln("super.setJspContext(ctx);");
    st.iprintln(ALIAS_MAP + " = aliasMap;");
    st.undent();
    st.iprintln("}");
    st.println("");

    emitAliasMethods(st);
    emitGetTagInfo(st, attrs);
  }

  /**
   * SYNC_METHOD, and the method that copies one variable to the name the page chose for it.
   */
  private void emitAliasMethods(JspEmitState st)
  {
    st.iprintln("private void " + SYNC_METHOD + "(PageContext pageContext) {");
    st.indent();
    TagVariableInfo[] vars = getVariables();
    for (int i = 0; i < vars.length; i++)
    {
      if (vars[i].getNameFromAttribute() != null && vars[i].getScope() != VariableInfo.AT_END)
        st.iprintln(COPY_ALIAS + "(pageContext, " + quote(vars[i].getNameGiven()) + ");");
    }
    st.undent();
    st.iprintln("}");
    st.println("");
    st.iprintln("private void " + COPY_ALIAS + "(PageContext pageContext, String from) {");
    st.indent();
    st.iprintln("String to = (" + ALIAS_MAP + " == null) ? null : (String) " + ALIAS_MAP + ".get(from);");
    st.iprintln("if (to == null || to.equals(from)) return;");
    st.iprintln("Object value = pageContext.getAttribute(from);");
    st.iprintln("if (value != null) pageContext.setAttribute(to, value);");
    st.iprintln("else pageContext.removeAttribute(to, PageContext.PAGE_SCOPE);");
    st.undent();
    st.iprintln("}");
    st.println("");
  }

  /**
   * getTagInfo(tlib) makes the tag's TagInfo again from the compiled class.
   */
  private void emitGetTagInfo(JspEmitState st, TagAttributeInfo[] attrs)
  {
    if (tagInfoStr == null)
      return;
    st.iprintln("public static TagInfo getTagInfo(TagLibraryInfo tlib) {");
    st.indent();
    st.iprintln("TagAttributeInfo[] tagAttributeInfo = new TagAttributeInfo[] {");
    st.indent();
    for (int i = 0; i < attrs.length; i++)
    {
      st.iprintln("new TagAttributeInfo(" + quote(attrs[i].getName()) + ", " + attrs[i].isRequired()
                  + ", " + quote(attrs[i].getTypeName()) + ", " + attrs[i].canBeRequestTime()
                  + ", " + attrs[i].isFragment() + "),");
    }
    st.undent();
    st.iprintln("};");
    TagVariableInfo[] vars = getVariables();
    st.iprintln("TagVariableInfo[] tagVariableInfos = new TagVariableInfo[] {");
    st.indent();
    for (int i = 0; i < vars.length; i++)
    {
      st.iprintln("new TagVariableInfo(" + quote(vars[i].getNameGiven()) + ", "
                  + quote(vars[i].getNameFromAttribute()) + ", " + quote(vars[i].getClassName())
                  + ", " + vars[i].getDeclare() + ", " + vars[i].getScope() + "),");
    }
    st.undent();
    st.iprintln("};");
    st.iprintln("TagInfo tagInfo = " + tagInfoStr);
    st.iprintln("return tagInfo;");
    st.undent();
    st.iprintln("}");
    st.println("");
  }

  /**
   * Opens doTag and its try block; emitServiceTrailer closes them.
   */
  protected void emitServiceHeader(JspEmitState st, JspParseTagFile srcRoot)
  {
    String[] contentTypeAndEncodingUsed = JspUtils.getContentTypeAndEncodingUsed(st.parseState, srcRoot);
    st.contentTypeUsed = contentTypeAndEncodingUsed[0];
    st.encodingUsed = contentTypeAndEncodingUsed[1];

    st.iprintln("public void doTag() throws JspException, java.io.IOException {");
    st.indent();
    st.iprintln("PageContext pageContext = (PageContext) getJspContext();");
    st.iprintln("JspContext jspContext = pageContext;");
    st.iprintln("HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();");
    st.iprintln("HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();");
    st.iprintln("HttpSession session = pageContext.getSession();");
    st.iprintln("ServletContext application = pageContext.getServletContext();");
    st.iprintln("ServletConfig config = pageContext.getServletConfig();");
    st.iprintln("JspWriter out = pageContext.getOut();");
    st.iprintln(clsName + " page = this;");
    if (st.parseState.containsClassicTag)
      st.iprintln("int __jsp_tag_starteval;");

    // The attributes and NESTED variables of the tag file hide the page's values of the same
    // names while doTag runs; those values are kept here.
    String[] scoped = getScopedNames();
    for (int i = 0; i < scoped.length; i++)
      st.iprintln("Object " + SAVED_PREFIX + i + " = pageContext.getAttribute(" + quote(scoped[i]) + ");");

    TagAttributeInfo[] attrs = getAttributes();
    for (int i = 0; i < attrs.length; i++)
    {
      String field = ATTR_PREFIX + i;
      st.iprintln("if (" + field + " != null) pageContext.setAttribute(" + quote(attrs[i].getName()) + ", " + field + ");");
      st.iprintln("else pageContext.removeAttribute(" + quote(attrs[i].getName()) + ", PageContext.PAGE_SCOPE);");
    }
    String dynMapName = st.getDirectiveAttrValue("page", "dynamic-attributes");
    if (tagInfo.hasDynamicAttributes() && dynMapName != null)
      st.iprintln("pageContext.setAttribute(" + quote(dynMapName) + ", " + DYN_ATTRS + ");");

    st.iprintln("try {");
    st.indent();
    st.println("");
  }

  /**
   * Hands the AT_BEGIN and AT_END variables over under the page's names, then puts back what the
   * tag file's attributes and NESTED variables hid. Errors other than JspException, IOException
   * and unchecked exceptions become JspExceptions; SkipPageException passes through.
   */
  protected void emitServiceTrailer(JspEmitState st)
  {
    st.println("");
    st.iprintln("if (" + ALIAS_MAP + " != null) {");
    st.indent();
    st.iprintln("java.util.Iterator __ojsp_it = " + ALIAS_MAP + ".entrySet().iterator();");
    st.iprintln("while (__ojsp_it.hasNext()) {");
    st.indent();
    st.iprintln("java.util.Map.Entry __ojsp_e = (java.util.Map.Entry) __ojsp_it.next();");
    st.iprintln("String __ojsp_from = (String) __ojsp_e.getKey();");
    st.iprintln("String __ojsp_to = (String) __ojsp_e.getValue();");
    st.iprintln("if (__ojsp_to == null || __ojsp_to.equals(__ojsp_from)) continue;");
    st.iprintln("Object __ojsp_v = pageContext.getAttribute(__ojsp_from);");
    st.iprintln("if (__ojsp_v != null) pageContext.setAttribute(__ojsp_to, __ojsp_v);");
    st.iprintln("else pageContext.removeAttribute(__ojsp_to, PageContext.PAGE_SCOPE);");
    st.iprintln("pageContext.removeAttribute(__ojsp_from, PageContext.PAGE_SCOPE);");
    st.undent();
    st.iprintln("}");
    st.undent();
    st.iprintln("}");
    st.undent();
    st.iprintln("}");
    // one catch: a body that throws no JspException or IOException must still compile
    st.iprintln("catch (java.lang.Throwable e) {");
    st.indent();
    st.iprintln("if (e instanceof JspException) throw (JspException) e;");
    st.iprintln("if (e instanceof java.io.IOException) throw (java.io.IOException) e;");
    st.iprintln("if (e instanceof java.lang.RuntimeException) throw (java.lang.RuntimeException) e;");
    st.iprintln("if (e instanceof java.lang.Error) throw (java.lang.Error) e;");
    st.iprintln("throw new JspException(e);");
    st.undent();
    st.iprintln("}");
    st.iprintln("finally {");
    st.indent();
    String[] scoped = getScopedNames();
    for (int i = 0; i < scoped.length; i++)
    {
      st.iprintln("if (" + SAVED_PREFIX + i + " != null) pageContext.setAttribute(" + quote(scoped[i]) + ", " + SAVED_PREFIX + i + ");");
      st.iprintln("else pageContext.removeAttribute(" + quote(scoped[i]) + ", PageContext.PAGE_SCOPE);");
    }
    st.undent();
    st.iprintln("}");
    st.undent();
    st.iprintln("}");
  }

  private TagAttributeInfo[] getAttributes()
  {
    TagAttributeInfo[] attrs = tagInfo.getAttributes();
    return (attrs == null) ? new TagAttributeInfo[0] : attrs;
  }

  private TagVariableInfo[] getVariables()
  {
    TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
    return (vars == null) ? new TagVariableInfo[0] : vars;
  }

  /**
   * The attribute names, then the names of the NESTED variables that are given by name.
   */
  private String[] getScopedNames()
  {
    TagAttributeInfo[] attrs = getAttributes();
    TagVariableInfo[] vars = getVariables();
    java.util.ArrayList names = new java.util.ArrayList();
    for (int i = 0; i < attrs.length; i++)
      names.add(attrs[i].getName());
    for (int i = 0; i < vars.length; i++)
    {
      if (vars[i].getScope() == VariableInfo.NESTED && vars[i].getNameGiven() != null
          && !names.contains(vars[i].getNameGiven()))
        names.add(vars[i].getNameGiven());
    }
    return (String[])names.toArray(new String[names.size()]);
  }

  /**
   * A fragment attribute is a JspFragment, and an attribute without a type a String.
   */
  private static String attributeType(TagAttributeInfo attr)
  {
    if (attr.isFragment())
      return "javax.servlet.jsp.tagext.JspFragment";
    String type = attr.getTypeName();
    return (type == null || type.length() == 0) ? "java.lang.String" : type;
  }

  /**
   * The bean setter for an attribute: "color" gives "setColor".
   */
  private static String setterName(String name)
  {
    return "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  private static String quote(String s)
  {
    return (s == null) ? "null" : "\"" + JspParseTag.sanitizeQuotedString(s) + "\"";
  }
}
