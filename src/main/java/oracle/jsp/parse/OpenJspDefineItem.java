package oracle.jsp.parse;

/**
 * A scripting variable that a tag handler declares in the generated page, as returned by
 * getDefinedObjects and getDefinedAfterObjects: its name, the name of its Java type and where it
 * lives. The parser enters each one in the page's bean table, so later tags can refer to it by
 * name.
 * <p>
 * The scope is either a PageContext scope (1 page, 2 request, 3 session, 4 application), for a
 * variable that stays declared from the tag to the end of the page, or NESTED_SCOPE for one that
 * exists only inside the tag's body (a loop variable, a custom tag's handler).
 */
public class OpenJspDefineItem
{
  /**
   * Scope of a variable known only inside the body of the tag that declares it.
   */
  public static final int NESTED_SCOPE = 10;

  private String name;
  private String type;
  private int    scope;

  /**
   * The scope starts as NESTED_SCOPE until setScope says otherwise.
   */
  public OpenJspDefineItem(String name, String type)
  {
    this.name  = name;
    this.type  = type;
    this.scope = NESTED_SCOPE;
  }

  /**
   * A PageContext scope constant, or NESTED_SCOPE.
   */
  public void setScope(int scope)
  {
    this.scope = scope;
  }

  /**
   * A scope name as written in a tag: "page", "request", "session" or "application". Any other
   * name, and null, mean page.
   */
  public void setScope(String scope)
  {
    this.scope = (scope == null) ? 1 : JspUtils.scopeStrToPageContextInt(scope);
  }

  /**
   * The name of the variable in the generated Java.
   */
  public String getName()
  {
    return name;
  }

  /**
   * The Java type of the variable, as a class name ("int" for a primitive).
   */
  public String getType()
  {
    return type;
  }

  public int getScope()
  {
    return scope;
  }
}
