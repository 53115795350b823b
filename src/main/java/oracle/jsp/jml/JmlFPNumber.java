package oracle.jsp.jml;

/**
 * A JML floating point number variable: a Java double.
 * <p>
 * The JML tags (useVariable, useForm, useCookie) declare it in generated pages and keep it as a
 * page, request, session or application attribute; its value is the bean's default property, so
 * a bean expression naming the variable alone reads or sets it.
 */
public class JmlFPNumber implements java.io.Serializable
{
  private double value;

  public JmlFPNumber()
  {
    value = 0.0;
  }

  public double getValue()
  {
    return value;
  }

  public void setValue(double value)
  {
    this.value = value;
  }

  /**
   * Sets the value from request text, such as a form parameter or a cookie.
   * Text that is not a number, and null, give 0.
   */
  public void setTypedValue(String text)
  {
    try
      {
        value = Double.parseDouble(text.trim());
      }
    catch (RuntimeException e)
      {
        value = 0.0;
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
