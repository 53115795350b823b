package oracle.jsp.parse;

import java.text.MessageFormat;

/** JSP TAG DESCRIPTION:
 * The getProperty tag prints a property of a bean declared earlier in the page.
 * <pre>
 * <getProperty name="beanname" property="propName" />
 * </pre>
 * - a property known at translation time is read through its getter (or public field);
 * - an unknown one, and any property of a bean declared more than once, is read at request time
 *   by introspection.
 * - an indexed (multi-valued) property cannot be printed.
 */
public class OpenJspTagGetProperty extends OpenJspTagHandler
{
  private JspBeanInfo         bean;
  private JspBeanPropertyInfo info;

  /**
   * 0 is name, 1 property.
   */
  static private final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("name",     4, true),
    new OpenJspAVDesc("property", 4, true)
  };

  public OpenJspTagGetProperty()
  {
    super();
    htmlTag = "getProperty";
  }

  public boolean allowsBody()                 { return false;}
  public OpenJspAVDesc[] getAVDescriptions()  { return avList;}

  public String validateAttributeList(JspParseState st, OpenJspAVInfo avList[])
  {
    bean = null; info = null;
    String beanName = avList[0].getStringValue();
    bean = st.beans.getBeanInfo(beanName);
    if (bean == null)
      return MessageFormat.format(msgs.getString("not_bean"), beanName);
    info = bean.getGetProperty(avList[1].getStringValue(), true);
    if (info != null && info.isMultiValue)
      return msgs.getString("bad_get_prop");
    return null;
  }

  public void emitStart(JspEmitState st)
  {
    if (bean.getDuplicateBean())
      st.iprintln("out.print( OracleJspRuntime.__jspGetPropValue( " +
                  "pageContext.findAttribute( \"" + bean.name + "\"), " +
                  getAV(1).getQuotedValue() + "));");
    else if (info == null)             // property not known at parse time
      st.iprintln("out.print( OracleJspRuntime.__jspGetPropValue( (Object)" +
                  bean.name + ", " + getAV(1).getQuotedValue() + "));");
    else if (info.isMethod())
      st.iprintln("out.print( " + bean.name + "." + info.getName() + "());");
    else
      st.iprintln("out.print( " + bean.name + "." + info.getName() + ");");
  }
}
