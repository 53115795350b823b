package oracle.jsp.jml;

/**
 * A JML boolean variable.
 * <p>
 * The JML tags (useVariable, useForm, useCookie) declare it in generated pages and keep it as a
 * page, request, session or application attribute; its value is the bean's default property, so
 * a bean expression naming the variable alone reads or sets it.
 */
public class JmlBoolean implements java.io.Serializable
{
  private boolean value;

  public JmlBoolean()
  {
    value = false;
  }

  public boolean getValue()
  {
    return value;
  }

  public void setValue(boolean value)
  {
    this.value = value;
  }

  /**
   * Sets the value from request text, such as a form parameter or a cookie.
   * Only "true", in any case, gives true.
   */
  public void setTypedValue(String text)
  {
    value = (text != null) && text.trim().equalsIgnoreCase("true");
  }

  /**
   * The value as page output.
   */
  public String toString()
  {
    return String.valueOf(value);
  }
}
