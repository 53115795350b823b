package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Describes one attribute a tag handler accepts: its name, the kind of value it takes, whether it
 * is required, and the values it may hold. The value kinds are:
 * <pre>
 *  1  string constant            7  Java expression ($[...] bean references allowed)
 *  2  boolean constant           8  bean get reference (typed)
 *  3  Java identifier            9  bean set reference (typed)
 *  4  name constant             10  bean method call reference
 *  5  Java type name            11  string constant or request-time value
 *                               12  constant or Java expression
 * </pre>
 */
public class OpenJspAVDesc
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  public String   name;
  public int      type;
  public boolean  required;
  /**
   * When false, the value must be one of validValues (compared ignoring case).
   */
  public boolean  otherValuesAllowed;
  public String[] validValues;
  public boolean  isFragment;
  /**
   * Parsed form of the method signature of a deferred-method attribute, or null.
   */
  public MethodSignature methodSignature;

  private boolean deferredValue;
  private boolean deferredMethod;
  private String  deferredValueTypeName;
  private String  methodSignatureStr;
  private String  jspVersion;

  public OpenJspAVDesc(String name, int type, boolean required)
  {
    this(name, type, required, true, null, false);
  }

  public OpenJspAVDesc(String name, int type, boolean required,
                       boolean otherValuesAllowed, String[] validValues)
  {
    this(name, type, required, otherValuesAllowed, validValues, false);
  }

  public OpenJspAVDesc(String name, int type, boolean required,
                       boolean otherValuesAllowed, String[] validValues,
                       boolean isFragment)
  {
    this.name               = name;
    this.type               = type;
    this.required           = required;
    this.otherValuesAllowed = otherValuesAllowed;
    this.validValues        = validValues;
    this.isFragment         = isFragment;
  }

  /**
   * Kinds 7, 11 and 12 accept values computed at request time, "${...}" EL among them.
   */
  public boolean canbeRequestTime()
  {
    return type == 7 || type == 11 || type == 12;
  }

  public boolean isDeferred()
  {
    return deferredValue || deferredMethod;
  }

  public boolean isDeferredValue()
  {
    return deferredValue;
  }

  public void setDeferredValue(boolean deferredValue)
  {
    this.deferredValue = deferredValue;
  }

  public boolean isDeferredMethod()
  {
    return deferredMethod;
  }

  public void setDeferredMethod(boolean deferredMethod)
  {
    this.deferredMethod = deferredMethod;
  }

  /**
   * The expected type of a deferred value. A TLD that names none means java.lang.Object.
   */
  public String getDeferredValueTypeName()
  {
    if (deferredValueTypeName == null || deferredValueTypeName.trim().length() == 0)
      return "java.lang.Object";
    return deferredValueTypeName;
  }

  public void setDeferredValueTypeName(String deferredValueTypeName)
  {
    this.deferredValueTypeName = deferredValueTypeName;
  }

  public void setMethodSignature(String methodSignatureStr)
  {
    this.methodSignatureStr = methodSignatureStr;
  }

  public String getJspVersion()
  {
    return jspVersion;
  }

  public void setJspVersion(String jspVersion)
  {
    this.jspVersion = jspVersion;
  }

  /**
   * The method signature of a deferred-method attribute, such as
   * "java.lang.String format(int, java.lang.Object[])". parseMethodSignature splits it into the
   * return type and a Java list of parameter classes, "int.class, java.lang.Object[].class".
   */
  public class MethodSignature
  {
    private String returnType = "void";
    private String paramTypes;

    public String getReturnType()
    {
      return returnType;
    }

    /**
     * Comma separated class literals, or null when the method takes no parameter.
     */
    public String getParamTypes()
    {
      return paramTypes;
    }

    /**
     * A missing signature stands for "void method()". Each type must be loadable; errors go
     * through the parse state.
     */
    public void parseMethodSignature(JspParseState st) throws JspParseException
    {
      String sig = methodSignatureStr;
      if (sig == null || sig.trim().length() == 0)
        return;
      sig = sig.trim();
      int open = sig.indexOf('(');
      int close = sig.lastIndexOf(')');
      if (open == -1 || close == -1 || close < open)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("method_sig_bad_parens"), sig)));
        return;
      }
      // "type name" before the parenthesis: the return type is the first token
      StringTokenizer head = new StringTokenizer(sig.substring(0, open));
      if (head.countTokens() != 2)
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("method_sig_bad_return"), sig)));
        return;
      }
      String ret = head.nextToken();
      if (!isLoadable(st, ret))
      {
        st.throwParseException(new JspParseException(st,
          MessageFormat.format(msgs.getString("method_sig_bad_arg"), sig, ret)));
        return;
      }
      returnType = ret;

      StringTokenizer args = new StringTokenizer(sig.substring(open + 1, close), ",");
      StringBuffer list = null;
      while (args.hasMoreTokens())
      {
        String arg = args.nextToken().trim();
        if (arg.length() == 0)
          continue;
        if (!isLoadable(st, arg))
        {
          st.throwParseException(new JspParseException(st,
            MessageFormat.format(msgs.getString("method_sig_bad_arg"), sig, arg)));
          return;
        }
        if (list == null)
          list = new StringBuffer();
        else
          list.append(", ");
        list.append(arg).append(".class");
      }
      paramTypes = (list == null) ? null : list.toString();
    }

    /**
     * Array types are checked by their element type.
     */
    private boolean isLoadable(JspParseState st, String type)
    {
      String base = type;
      while (base.endsWith("[]"))
        base = base.substring(0, base.length() - 2).trim();
      return JspUtils.convertStringToClass(st, base, true) != null;
    }
  }
}
