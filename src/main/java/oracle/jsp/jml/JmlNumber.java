package oracle.jsp.jml;

/**
 * A JML number variable: a Java int.
 * <p>
 * The JML tags (useVariable, useForm, useCookie) declare it in generated pages and keep it as a
 * page, request, session or application attribute; its value is the bean's default property, so
 * a bean expression naming the variable alone reads or sets it.
 */
public class JmlNumber implements java.io.Serializable
{
  private int value;

  public JmlNumber()
  {
    value = 0;
  }

  public int getValue()
  {
    return value;
  }

  public void setValue(int value)
  {
    this.value = value;
  }

  /**
   * Sets the value from request text, such as a form parameter or a cookie.
   * Text that is not a whole number, and null, give 0.
   */
  public void setTypedValue(String text)
  {
    try
      {
        value = Integer.parseInt(text.trim());
      }
    catch (RuntimeException e)
      {
        value = 0;
      }
  }

  /**
   * The value as page output.
   */
  public String toString()
  {
    return String.valueOf(value);
  }
}
