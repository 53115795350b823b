package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * The value given to one attribute of a tag, checked against its OpenJspAVDesc. A value is either
 * a constant, a request-time expression ("&lt;%= x %&gt;", or "%= x %" in a JSP document), a value
 * holding EL, or the text of a &lt;jsp:attribute&gt; child.
 */
public class OpenJspAVInfo
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  public OpenJspAVDesc desc;

  /**
   * Mapper index covering every EL function of the value, or -1.
   */
  public int           elFunctionNum = -1;

  /**
   * The text and EL pieces of a value holding EL, or null.
   */
  public ArrayList     stringValueElPieces;

  private String  originalString;
  private String  stringValue;
  private String  expression;
  private boolean isExpression;
  private boolean hasEL;
  private boolean hasPoundEL;
  private boolean dynamicAttribute;
  private Class   valueType;
  private OpenJspTagAttribute jspAttributeNode;

  public OpenJspAVInfo(OpenJspAVDesc desc)
  {
    this.desc = desc;
  }

  /**
   * Takes the attribute value as written between the quotes and works out its kind from the
   * descriptor. Bean references (kinds 7 to 10) are translated to Java here, so the beans they
   * name must already be declared.
   */
  public void setValue(JspParseState st, String value) throws JspParseException
  {
    originalString = value;
    setStringValue(value);

    String rtExpr = getRequestTimeExpression(st, value);
    if (rtExpr != null)
    {
      if (!desc.canbeRequestTime() && desc.type != 8 && desc.type != 10)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("expr_in_nonrtexpr"), desc.name)));
        return;
      }
      rtExpr = rtExpr.trim();
      if (rtExpr.length() == 0)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("empty_attr_expr"), desc.name)));
        return;
      }
      isExpression = true;
      stringValue = rtExpr;
      expression = rtExpr;
      valueType = Object.class;
      return;
    }

    switch (desc.type)
    {
    case 2:
      if (!JspUtils.isBoolean(value))
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("bad_bool_attr"), desc.name, value)));
        return;
      }
      stringValue = value.trim();
      break;

    case 3:
      stringValue = value.trim();
      if (stringValue.length() == 0)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("empty_value"), desc.name)));
        return;
      }
      if (!isJavaIdentifier(stringValue))
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("bad_id"), desc.name)));
        return;
      }
      break;

    case 5:
      stringValue = value.trim();
      break;

    case 7:
    case 8:
    case 9:
    case 10:
      if (value.trim().length() == 0)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("empty_attr_expr"), desc.name)));
        return;
      }
      OpenJspBeanExpression bexpr = new OpenJspBeanExpression(st);
      if (desc.type == 7)
        expression = bexpr.translateJavaGetExpression(value);
      else if (desc.type == 8)
        expression = bexpr.translateGetReference(value.trim());
      else if (desc.type == 9)
        expression = bexpr.translateSetReference(value.trim());
      else
        expression = bexpr.translateMethodReference(value.trim());
      isExpression = true;
      valueType = (bexpr.expressionType != null) ? bexpr.expressionType.type : Object.class;
      return;

    case 12:
      // A constant unless it holds a $[...] bean reference.
      if (value.indexOf("$[") != -1)
      {
        expression = new OpenJspBeanExpression(st).translateJavaGetExpression(value);
        isExpression = true;
        valueType = Object.class;
        return;
      }
      break;

    case 1:
    case 11:
      // EL is a request-time value only where the attribute accepts one; "#{...}" in a deferred
      // attribute that does not stays a constant to be turned into an expression object.
      if (JspUtils.processELAttribute(st, value, this))
      {
        hasEL = true;
        isExpression = desc.canbeRequestTime();
        stringValueElPieces = st.attributeValueElPieces;
      }
      else if (JspUtils.isELEvaluationOn(st))
        stringValue = JspUtils.decodeDollarEscape(value);
      break;

    default:
      break;
    }

    if (desc.validValues != null && !desc.otherValuesAllowed && !isExpression && !hasEL)
    {
      boolean found = false;
      for (int i = 0; i < desc.validValues.length && !found; i++)
        found = desc.validValues[i].equalsIgnoreCase(stringValue.trim());
      if (!found)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("bad_attr_value"), stringValue, desc.name)));
        return;
      }
      stringValue = stringValue.trim();
    }
    valueType = String.class;
  }

  /**
   * Returns the Java text of "&lt;%= x %&gt;" (or "%= x %" in a JSP document), or null when the
   * value is not such an expression.
   */
  private static String getRequestTimeExpression(JspParseState st, String value)
  {
    String v = value.trim();
    if (v.startsWith("<%=") && v.endsWith("%>") && v.length() >= 5)
      return v.substring(3, v.length() - 2);
    if (st.parms.xmlStyleSrc && v.startsWith("%=") && v.endsWith("%") && v.length() >= 3)
      return v.substring(2, v.length() - 1);
    return null;
  }

  private static boolean isJavaIdentifier(String s)
  {
    if (!Character.isJavaIdentifierStart(s.charAt(0)))
      return false;
    for (int i = 1; i < s.length(); i++)
      if (!Character.isJavaIdentifierPart(s.charAt(i)))
        return false;
    return true;
  }

  /**
   * Replaces the value with plain text, as when a handler fills in a default or when a
   * &lt;jsp:attribute&gt; value has been emitted into a variable.
   */
  public void setStringValue(String value)
  {
    stringValue = value;
    expression = null;
    isExpression = false;
    hasEL = false;
    hasPoundEL = false;
    stringValueElPieces = null;
    if (originalString == null)
      originalString = value;
  }

  public boolean valueExists()
  {
    return stringValue != null || expression != null;
  }

  /**
   * The value as text: the constant, the expression of a request-time value, the raw EL text, or
   * the variable holding an emitted &lt;jsp:attribute&gt;. Null when no value was given.
   */
  public String getStringValue()
  {
    return stringValue;
  }

  /**
   * The value as a Java expression: a request-time or bean expression as Java text, and any other
   * value (EL included) as a quoted Java string literal.
   */
  public String getExpression()
  {
    if (expression != null)
      return expression;
    if (stringValue == null)
      return null;
    return getQuotedValue();
  }

  /**
   * The value as a quoted Java string literal. A request-time expression is returned as it is.
   */
  public String getQuotedValue()
  {
    if (isExpression && !hasEL && expression != null)
      return expression;
    if (stringValue == null)
      return null;
    return "\"" + JspParseTag.sanitizeQuotedString(stringValue) + "\"";
  }

  /**
   * The value without quotes; for an emitted &lt;jsp:attribute&gt; this is the name of the
   * variable holding it.
   */
  public String getUnquotedValue()
  {
    if (stringValue == null)
      return null;
    if (JspUtils.valueIsQuoted(stringValue))
      return stringValue.substring(1, stringValue.length() - 1);
    return stringValue;
  }

  /**
   * The value as written in the page. For a standard-syntax value without EL the decoded text is
   * returned instead.
   */
  public String getOriginalString(boolean xmlSrc)
  {
    if (xmlSrc || hasEL || originalString == null)
      return originalString;
    return stringValue;
  }

  public boolean isExpression()
  {
    return isExpression;
  }

  public boolean attributeValueHasEL()
  {
    return hasEL;
  }

  public boolean getHasPoundEL()
  {
    return hasPoundEL;
  }

  public void setHasPoundEL(boolean hasPoundEL)
  {
    this.hasPoundEL = hasPoundEL;
  }

  /**
   * The Java type of the value: the bean property type of a bean reference, String for a
   * constant, Object for an expression whose type is not known at translation time.
   */
  public Class getValueType()
  {
    return valueType;
  }

  public boolean isDynamicAttribute()
  {
    return dynamicAttribute;
  }

  public void setDynamicAttributeFlag()
  {
    dynamicAttribute = true;
  }

  public boolean isJspAttribute()
  {
    return jspAttributeNode != null;
  }

  public OpenJspTagAttribute getJspAttributeNode()
  {
    return jspAttributeNode;
  }

  /**
   * Binds a &lt;jsp:attribute&gt; child as the source of this value.
   */
  public void setJspAttributeNode(OpenJspTagAttribute jspAttributeNode)
  {
    this.jspAttributeNode = jspAttributeNode;
  }
}
