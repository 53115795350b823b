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
 * The page scope is the tag file's own while it runs: doTag takes the page's page-scope
 * attributes out of the context and puts them back when it ends, and so does each jsp:invoke
 * and jsp:doBody for the fragment it runs (ENTER_FRAGMENT, LEAVE_FRAGMENT). The attributes (and
 * the dynamic-attributes map) are page-scope attributes of the tag file. Its variables are handed
 * to the page: NESTED and AT_BEGIN ones to each fragment it runs, AT_BEGIN and AT_END ones when
 * it ends; a NESTED variable of the page gets its earlier value back at the end. A variable whose
 * name the page chose through name-from-attribute is handed over under that name: the page passes
 * the map of tag-file names to page names with setJspContext(JspContext, Map).
 */
public class TagFileEmitter extends JspEmitter
{
  private static final String ALIAS_MAP = "__ojsp_aliasMap";
  private static final String DYN_ATTRS = "__ojsp_dynamicAttrs";
  private static final String ATTR_PREFIX = "__ojsp_attr_";
  private static final String CALLER_SCOPE = "__ojsp_callerScope";
  private static final String TAKE_SCOPE = "__ojsp_takeScope";
  private static final String PUT_SCOPE = "__ojsp_putScope";
  private static final String PAGE_NAME = "__ojsp_pageName";
  /**
   * The method a tag file's jsp:invoke and jsp:doBody call before the fragment runs: it puts the
   * page's page scope back, with the NESTED and AT_BEGIN variables, and returns the tag file's.
   */
  static final String ENTER_FRAGMENT = "__ojsp_enterFragment";
  /**
   * The method they call after the fragment ran, with what ENTER_FRAGMENT returned.
   */
  static final String LEAVE_FRAGMENT = "__ojsp_leaveFragment";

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

    emitScopeMethods(st);
    emitGetTagInfo(st, attrs);
  }

  /**
   * The page scope of the page while the tag file runs, and the methods that swap page scopes and
   * hand the variables over.
   */
  private void emitScopeMethods(JspEmitState st)
  {
    st.iprintln("private java.util.HashMap " + CALLER_SCOPE + ";");
    st.println("");
    st.iprintln("private static java.util.HashMap " + TAKE_SCOPE + "(PageContext pageContext) {");
    st.indent();
    st.iprintln("java.util.HashMap scope = new java.util.HashMap();");
    st.iprintln("java.util.Enumeration names = pageContext.getAttributeNamesInScope(PageContext.PAGE_SCOPE);");
    st.iprintln("while (names.hasMoreElements()) {");
    st.indent();
    st.iprintln("String name = (String) names.nextElement();");
    st.iprintln("scope.put(name, pageContext.getAttribute(name));");
    st.undent();
    st.iprintln("}");
    st.iprintln("java.util.Iterator it = scope.keySet().iterator();");
    st.iprintln("while (it.hasNext())");
    st.iprintln("  pageContext.removeAttribute((String) it.next(), PageContext.PAGE_SCOPE);");
    st.iprintln("return scope;");
    st.undent();
    st.iprintln("}");
    st.println("");
    st.iprintln("private static void " + PUT_SCOPE + "(PageContext pageContext, java.util.Map scope) {");
    st.indent();
    st.iprintln("java.util.Iterator it = scope.entrySet().iterator();");
    st.iprintln("while (it.hasNext()) {");
    st.indent();
    st.iprintln("java.util.Map.Entry e = (java.util.Map.Entry) it.next();");
    st.iprintln("if (e.getValue() != null) pageContext.setAttribute((String) e.getKey(), e.getValue());");
    st.iprintln("else pageContext.removeAttribute((String) e.getKey(), PageContext.PAGE_SCOPE);");
    st.undent();
    st.iprintln("}");
    st.undent();
    st.iprintln("}");
    st.println("");
    st.iprintln("private String " + PAGE_NAME + "(String name) {");
    st.indent();
    st.iprintln("String to = (" + ALIAS_MAP + " == null) ? null : (String) " + ALIAS_MAP + ".get(name);");
    st.iprintln("return (to == null) ? name : to;");
    st.undent();
    st.iprintln("}");
    st.println("");
    st.iprintln("private java.util.HashMap " + ENTER_FRAGMENT + "(PageContext pageContext) {");
    st.indent();
    st.iprintln("java.util.HashMap vars = new java.util.HashMap();");
    emitExportVars(st, "vars", VariableInfo.NESTED, VariableInfo.AT_BEGIN);
    st.iprintln("java.util.HashMap tagScope = " + TAKE_SCOPE + "(pageContext);");
    st.iprintln(PUT_SCOPE + "(pageContext, " + CALLER_SCOPE + ");");
    st.iprintln(PUT_SCOPE + "(pageContext, vars);");
    st.iprintln("return tagScope;");
    st.undent();
    st.iprintln("}");
    st.println("");
    st.iprintln("private void " + LEAVE_FRAGMENT + "(PageContext pageContext, java.util.HashMap tagScope) {");
    st.indent();
    st.iprintln(CALLER_SCOPE + " = " + TAKE_SCOPE + "(pageContext);");
    st.iprintln(PUT_SCOPE + "(pageContext, tagScope);");
    st.undent();
    st.iprintln("}");
    st.println("");
  }

  /**
   * Puts the values of the variables of the two scopes into the map, under the page's names.
   */
  private void emitExportVars(JspEmitState st, String map, int scope1, int scope2)
  {
    TagVariableInfo[] vars = getVariables();
    for (int i = 0; i < vars.length; i++)
    {
      if (vars[i].getScope() == scope1 || vars[i].getScope() == scope2)
        st.iprintln(map + ".put(" + PAGE_NAME + "(" + quote(vars[i].getNameGiven())
                    + "), pageContext.getAttribute(" + quote(vars[i].getNameGiven()) + "));");
    }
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

    // the page's page scope is kept aside, with the page's values of the NESTED variables
    st.iprintln(CALLER_SCOPE + " = " + TAKE_SCOPE + "(pageContext);");
    st.iprintln("java.util.HashMap __ojsp_nested = new java.util.HashMap();");
    TagVariableInfo[] vars = getVariables();
    for (int i = 0; i < vars.length; i++)
    {
      if (vars[i].getScope() == VariableInfo.NESTED)
        st.iprintln("__ojsp_nested.put(" + PAGE_NAME + "(" + quote(vars[i].getNameGiven()) + "), "
                    + CALLER_SCOPE + ".get(" + PAGE_NAME + "(" + quote(vars[i].getNameGiven()) + ")));");
    }

    TagAttributeInfo[] attrs = getAttributes();
    for (int i = 0; i < attrs.length; i++)
    {
      String field = ATTR_PREFIX + i;
      st.iprintln("if (" + field + " != null) pageContext.setAttribute(" + quote(attrs[i].getName()) + ", " + field + ");");
    }
    String dynMapName = st.getDirectiveAttrValue("page", "dynamic-attributes");
    if (tagInfo.hasDynamicAttributes() && dynMapName != null)
      st.iprintln("pageContext.setAttribute(" + quote(dynMapName) + ", " + DYN_ATTRS + ");");

    st.iprintln("try {");
    st.indent();
    st.println("");
  }

  /**
   * Puts the page's page scope back, with the NESTED variables as they were and the AT_BEGIN and
   * AT_END variables under the page's names. Errors other than JspException, IOException and
   * unchecked exceptions become JspExceptions; SkipPageException passes through.
   */
  protected void emitServiceTrailer(JspEmitState st)
  {
    st.println("");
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
    st.iprintln("java.util.HashMap __ojsp_vars = new java.util.HashMap();");
    emitExportVars(st, "__ojsp_vars", VariableInfo.AT_BEGIN, VariableInfo.AT_END);
    st.iprintln(TAKE_SCOPE + "(pageContext);");
    st.iprintln(PUT_SCOPE + "(pageContext, " + CALLER_SCOPE + ");");
    st.iprintln(PUT_SCOPE + "(pageContext, __ojsp_nested);");
    st.iprintln(PUT_SCOPE + "(pageContext, __ojsp_vars);");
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
