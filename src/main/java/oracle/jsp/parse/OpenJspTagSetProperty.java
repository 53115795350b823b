package oracle.jsp.parse;

import java.text.MessageFormat;

import oracle.jsp.runtime.tree.OracleJspAttributeNode;
import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;
import oracle.jsp.runtime.tree.OracleJspSetPropertyNode;

/** JSP TAG DESCRIPTION:
 * The setProperty tag sets a property in a bean that exists somewhere
 * within the page.
 * <pre>
 * <setProperty name="beanname" property="*" />
 * <setProperty name="beanname" property="expr" value="anyString"/>
 * <setProperty name="beanname" property="expr" param="paramName"/>
 * </pre>
 * - name may only be omitted when the parent tag is a useBean.
 * - if property=* then neither value nor param may be given.
 * - value and param may not both be given.
 * - if both value and param are omitted, param defaults to the
 *   property name. */

public class OpenJspTagSetProperty extends OpenJspTagHandler
{
  private JspBeanInfo 	         bean;
  private JspBeanPropertyInfo    info;
  private boolean                setAllParams;

  /**
   * Shared by all instances and filled by the first constructor; every later instance returns the
   * same array from getSubTags.
   */
  private static final String[] subTags = new String[2];

  public OpenJspTagSetProperty()
  {
    super();
    setAllParams = false;
    htmlTag = "setProperty";
    if (subTags[0] == null) // add child tag names
    {
      subTags[0] = ":attribute";
      subTags[1] = (OpenJspTagAttribute.class).getName();
      }
    }

  public String[] getSubTags()  { return subTags;}
  public boolean allowsBody()   { return true;} 
  public boolean isTagValidInBody(JspParseState st, String tagStr,
                                  Class aClass, JspParseTag tag)
  {
    // Only jsp:attribute children are accepted in the body.
    if (aClass.equals(OpenJspTagAttribute.class))
      return true;
    else
      return false;
  }

  public void addTagToBody(JspParseState st, JspParseTag tag)
    throws JspParseException
  {
    if (JspUtils.isTagWhitespace(tag))
      return;               // ignore whitespace between tags.
    // Body text is reported as an error. If throwParseException returns false, the tag is still
    // added to the body.
    if ((tag.getClass()==JspParseTagText.class))
      // text inside the tag body is invalid
      if (st.throwParseException(new JspParseException(st, 
                                                       msgs.getString("bad_text_inside"))))
        return;
    body.addElement(tag);
  }

  static private final String propertyValidValues[] = { "*" };
  /**
   * The order here fixes the indices used throughout: 0 is name, 1 property, 2 param, 3 value.
   * getAV(n) and avList[n] depend on it, so reordering breaks every lookup.
   */
  static private final OpenJspAVDesc avList1[] = {
    new OpenJspAVDesc("name", 		4,   false),
    new OpenJspAVDesc("property", 	4,   true,
                       true, propertyValidValues),
    new OpenJspAVDesc("param", 		1,   false),
    new OpenJspAVDesc("value", 		11,  false)
  };
  /**
   * Any handler parent that has both a "scope" and an "id" attribute counts as a useBean. Only
   * their presence is checked, not their values.
   */
  private boolean parentIsUsebean()
  {
    OpenJspTagHandler tag;
    OpenJspAVInfo     av;
    if (parent != null)
    {
      if (!(parent instanceof OpenJspTagHandler))
        return false;
      tag = (OpenJspTagHandler)parent;
      av  = tag.findAV("scope");
      if (av == null)
        return false;
      av  = tag.findAV("id");
      if (av == null)
        return false;
      return true;
    }
    return false;
  }

  public OpenJspAVDesc[] getAVDescriptions()  {return avList1;}

  /* get the name of the bean and the bean info.
   */
  public String validateAttributeList(JspParseState st, OpenJspAVInfo avList[])
  {
    String       beanName = null;
    // Cleared on each validation so that bean or property info from an earlier call never survives
    // a failed one.
    bean = null; info = null;
    if (avList[0].valueExists()) {
      beanName = avList[0].getStringValue();
      }
    if (!parentIsUsebean() && (beanName == null))
      return msgs.getString("no_name");
    bean = st.beans.getBeanInfo(beanName);
    if (bean == null)
      return MessageFormat.format(msgs.getString("not_bean"), beanName);
    String propName = avList[1].getStringValue();
    // "*" sets every matching request parameter, so a single param or value makes no sense with
    // it.
    if (propName.equals("*")) {		// dynamic handling
      if (avList[2].valueExists()) {		// param supplied
        return msgs.getString("bad_param_attr");
        }
      if (avList[3].valueExists()) {		// value supplied
        return msgs.getString("bad_value_attr");
        }
      setAllParams = true;
      return null;                        // ok
      }
    // otherwise it is a single property
    if (avList[3].valueExists() && avList[2].valueExists()) {
      return msgs.getString("both_param_value_attr");
      }

    // search for the property if we can
    info = st.beans.getSetPropertyInfo(beanName, propName);

    // A value is checked only when the property was found at parse time. An unknown property is
    // left to the runtime, and emitStart then takes its info == null branch.
    if (avList[3].valueExists()) {
      if (info != null) {
        try {
          PropertyUtil.checkSetValue(avList[3], info, st, bean.bean,
            getAV(1).getStringValue());
          }
        catch (JspParseException e) {
          return e.getParentMsg();
          }
        }
      }
    else if (avList[2].valueExists() == false) {// supply a default param
      // The defaulted param is written back into the attribute, so emitStart, emitSetParam and
      // createNode can always read getAV(2) on this path.
      avList[2].setStringValue(propName);
      }
    return null;
    }

  private void emitSetAllParams(JspEmitState st)
  {
    // A duplicate bean is looked up by name through pageContext instead of using the local
    // variable of that name.
    if (bean.getDuplicateBean()) {
      st.iprintln("OracleJspRuntime.__jspFindBeanSetAllParams(pageContext, " +
                 "\"" + bean.name + "\", " + "request);");
      }
    else
      st.iprintln("OracleJspRuntime.__jspSetAllParams(request, (Object)"
        + bean.name + ");");
    }

  /* Make value a string (of a non-trivial type) into a string (of a trivial
   * type.
   */
  private String convertParamValue(String inValue)  // string of non-trivial type
  {
    String paramValue;
    // Builds Java source text, not a value. For an int property, "__paramList[0]" becomes
    // "Integer.valueOf( __paramList[0]).intValue()". Requires info to be non-null.
    if (info.type.equals(int.class))
      paramValue = "Integer.valueOf( "     + inValue + ").intValue()";
    else if (info.type.equals(Integer.class))
      paramValue = "Integer.valueOf( "     + inValue + ")";
    else if (info.type.equals(String.class))
      paramValue = inValue;
    else if (info.type.equals(boolean.class))
      paramValue = "Boolean.valueOf( "    + inValue + ").booleanValue()";
    else if (info.type.equals(Boolean.class))
      paramValue = "Boolean.valueOf( "    + inValue + ")";
    else if (info.type.equals(byte.class))
      paramValue = "Byte.valueOf( "      + inValue + ").byteValue()";
    else if (info.type.equals(Byte.class))
      paramValue = "Byte.valueOf( "      + inValue + ")";
    else if (info.type.equals(char.class))
      paramValue = inValue + ".charAt( 0)";
    else if (info.type.equals(Character.class))
      paramValue = "new Character( " + inValue + ".charAt( 0))";
    else if (info.type.equals(double.class))
      paramValue = "Double.valueOf( "     + inValue + ").doubleValue()";
    else if (info.type.equals(Double.class))
      paramValue = "Double.valueOf( "     + inValue + ")";
    else if (info.type.equals(float.class))
      paramValue = "Float.valueOf( "      + inValue + ").floatValue()";
    else if (info.type.equals(Float.class))
      paramValue = "Float.valueOf( "      + inValue + ")";
    else if (info.type.equals(long.class))
      paramValue = "Long.valueOf( "       + inValue + ").longValue()";
    else if (info.type.equals(Long.class))
      paramValue = "Long.valueOf( "       + inValue + ")";
    else if (info.type.equals(short.class))
      paramValue = "Short.valueOf( "      + inValue + ").shortValue()";
    else if (info.type.equals(Short.class))
      paramValue = "Short.valueOf( "      + inValue + ")";
    else if (info.type.equals(Object.class))
      paramValue = inValue;
    else // any other type: use the value as is
      paramValue = inValue;
    return paramValue;
    }

  private void emitSetParam(JspEmitState st)
  {
    // The quoted form is pasted into the generated code as a Java string literal.
    String     paramName = getAV(2).getQuotedValue();
    String   editorClassFromPD = null;
    String   idxStr;

    // Special processing for converting the propertyEditorClass of type Class
    // into type String, to use with property editor runtime helper methods.
    if (info.editorClassNameFromPD != null)
       editorClassFromPD = "\"" + info.editorClassNameFromPD + "\"";

    // The generated code is wrapped in its own block so that __paramList stays local and several
    // setProperty tags in one method do not clash.
    st.iprintln("{");
    st.indent();
    // getParameterValues returns null when the request has no such parameter; the generated guards
    // test for this.
    st.iprintln("String[] __paramList = request.getParameterValues( " +
                paramName + ");");
    if (info.type.isArray() ) {
      /************* Handling parameters of type array   *******************/
      if (info.propertyEditorClass != null) {
        Class componentType = info.type.getComponentType();
        String componentTypeName = componentType.getName();
        if (info.isMethod())
          st.iprintln(bean.name + "." + info.getName() + "((" +
                     componentTypeName + "[])" +
                     "OracleJspRuntime.__getValueFromPropertyEditor( __paramList" +
                     ",\"" + componentTypeName + "\"" + "," + editorClassFromPD +
                     "," + paramName + "));");
        else
          st.iprintln(bean.name + "." + info.getName() + " =" + "(" +
                      componentTypeName + "[])" +
                      " OracleJspRuntime.__getValueFromPropertyEditor" +
                      "(__paramList" +
                      ",\"" + componentTypeName + "\"" + "," + editorClassFromPD +
                      "," + paramName + ");");
        }
      else {  // we have no property editor, so pass an array of strings
        if (info.isMethod())
          st.iprintln(bean.name + "." + info.getName() + "( __paramList);");
        else
          st.iprintln(bean.name + "." + info.getName() + " = __paramList;");
        }
      }
    /************* Not an array of parameters  *******************/
    else {  // not a parameter array
      // A multi-value property loops over every value and calls the indexed setter with __i. Any
      // other property uses only the first value.
      if  (info.isMultiValue) {
        st.iprintln("for (int __i = 0; (__paramList != null) && " +
                   "(__i < __paramList.length); __i++) {");
        st.indent();
        idxStr = "__i";
        }
      else
        idxStr = "0";

      /************* The param is defined *******************/
      st.iprintln("if ((__paramList != null) && (__paramList[" + idxStr +
                 "] != null) && (__paramList[" + idxStr + "].length() > 0)) {");
      st.indent();
      // Trivial types are converted inline in the generated code; any other type is handed to
      // __IntrospectHelper at runtime.
      boolean isTrivialType = JspUtils.isTrivialType(info.type);
      if (isTrivialType) {
        String  valueExpr = null;
        if (info.propertyEditorClass != null) {
           String val = "OracleJspRuntime.__getValueFromPropertyEditor(__paramList[" +
                        idxStr + "]" + ",\"" + info.type.getName()+ "\""+ "," +
                        editorClassFromPD + "," + paramName+ ")";
           valueExpr = "(" + info.type.getName() + ")("+val+")";
        }
        else
           valueExpr = convertParamValue("__paramList[" + idxStr + "]");
        if (info.isMultiValue)
          st.iprintln(bean.name + "." + info.getName() + "( __i, " + valueExpr + ");");
        else if (info.isMethod())
          st.iprintln(bean.name + "." + info.getName() + "(" + valueExpr + ");");
        else
          st.iprintln(bean.name + "." + info.getName() + " = " + valueExpr + ";");
        // NOTE:
        // compile error will occur if not a legal assignment, eg. string to struct
        }
      /************* The type is not trivial *******************/
      else {           // not a trivial type
        st.iprintln("OracleJspRuntime.__IntrospectHelper(" +
                   "__paramList[" + idxStr + "]" + ",(Object)" + bean.name + "," +
                   paramName + ");");
        }
      // The undents must mirror the indents: first the value test, then the loop if one was
      // opened, then the outer block.
      st.undent();
      // end of the "if" defined

      st.iprintln("}");
      /************* Only Required for multivalue parameters *******************/
      if (info.isMultiValue) {
        st.undent();
        st.iprintln("}");      // end of the "for" <= paramlist.length
        }  // end of checking for multi-value
      }  // end of else not Parameter Array
    st.undent();
    st.iprintln("}");  // end of the block
    }

  private void emitSetValue(JspEmitState st, String attrName)
  {
    PropertyUtil.emitSetValue(st, info, getAV(3), bean.name, attrName);
    }

  public void emitStart(JspEmitState st)
  {
    // setAllParams must be tested first, because on that path info is null and neither value nor
    // param was set.
    if (setAllParams)
      emitSetAllParams(st);
    else if (getAV(3).valueExists()) {	// value supplied
      // The duplicate-bean path comes before the info test and does not use info.
      if (bean.getDuplicateBean()) {
        st.iprintln("OracleJspRuntime.__jspFindBeanSetPropValue(pageContext, " +
                   "\"" + bean.name + "\", " + getAV(1).getQuotedValue() + ", "
                   + getAV(3).getExpression() + ");");
        }
      else if (info == null)            // property not known at parse time
          st.iprintln("OracleJspRuntime.__jspSetPropValue( " + bean.name + ", "
                      + getAV(1).getQuotedValue() + ", "
                      + getAV(3).getExpression() + ");");
      else
        emitSetValue(st, getAV(1).getStringValue());
      }
    else {
      if (bean.getDuplicateBean()) {
        st.iprintln("OracleJspRuntime.__jspFindBeanSetPropReq(pageContext, " +
                   "\"" + bean.name + "\", " + getAV(1).getQuotedValue() + ", "
                   + "request, " + getAV(2).getQuotedValue() + ");");
        }
      else if (info == null)              // property not known at parse time
          st.iprintln("OracleJspRuntime.__jspSetPropReq( " + bean.name + ", "
                      + getAV(1).getQuotedValue() + ", "
                      + "request, " + getAV(2).getQuotedValue() + ");");
      else {
        // This must run before emitSetParam, which reads the editor class fields of info.
        PropertyUtil.checkForPropertyEditorClass(bean.bean,
                                                 getAV(1).getStringValue(),
                                                 info // may set editor class
                                                 );
        emitSetParam(st);
        }                   // known
      }
    }

  /** Creates a new setProperty node to be used by the runtime.
   *  @param parseContext The parsing context.
   *  @param parent The parent node.
   *  @return The new OracleJspSetPropertyNode object.
   */
  public OracleJspNode createNode(OracleJspParseContext parseContext,
                                  OracleJspNode parent)
    throws JavaCodeException
  {
    OracleJspSetPropertyNode setPropertyNode = new OracleJspSetPropertyNode();
    setPropertyNode.setName(bean.name);
    setPropertyNode.setProperty(getAV(1).getStringValue());

    // Add the value, attribute or request parameter to setProperty.
    
    if (getAV(3).valueExists())
    {
      // The source of the value is chosen in this order: the value attribute, then a jsp:attribute
      // child, then a request parameter. With "*" none of them is set. A request-time
      // expression is Java code, which the tree cannot run.
      if (getAV(3).isExpression() && !getAV(3).attributeValueHasEL())
        throw new JavaCodeException(getMsg("no_scripting"));
      setPropertyNode.setValue(getAV(3).getUnquotedValue());
      setPropertyNode.setValueHasEL(getAV(3).attributeValueHasEL());
    }
    else if (getAV(3).getJspAttributeNode() != null)
    {
      OpenJspTagAttribute ta = getAV(3).getJspAttributeNode();
      setPropertyNode.setValue((OracleJspAttributeNode) ta.createNode(parseContext,
                                                                      setPropertyNode));
    }
    else
      if (!setAllParams)
        setPropertyNode.setRequestParameter(getAV(2).getUnquotedValue());

    // Set the duplicate flag to use __jspFindBean.

    if (bean.getDuplicateBean())
      setPropertyNode.setDuplicate(true);

    setPropertyNode.setInfo(info);
    setPropertyNode.setFunctionMapper(fnMapper);

    return setPropertyNode;
  }

}
