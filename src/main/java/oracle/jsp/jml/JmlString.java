package oracle.jsp.jml;

/**
 * A JML string variable.
 * <p>
 * The JML tags (useVariable, useForm, useCookie) declare it in generated pages and keep it as a
 * page, request, session or application attribute; its value is the bean's default property, so
 * a bean expression naming the variable alone reads or sets it.
 */
public class JmlString implements java.io.Serializable
{
  private String value;

  public JmlString()
  {
    value = "";
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  /**
   * Sets the value from request text, such as a form parameter or a cookie.
   * Null is kept as null.
   */
  public void setTypedValue(String text)
  {
    value = text;
  }

  /**
   * The value as page output.
   */
  public String toString()
  {
    return String.valueOf(value);
  }
}
