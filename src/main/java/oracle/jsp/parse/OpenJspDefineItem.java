package oracle.jsp.parse;

/**
 * A scripting variable that a tag handler declares in the generated page, as returned by
 * getDefinedObjects and getDefinedAfterObjects: its name and the name of its Java type. The parser
 * enters each one in the page's bean table, so later tags can refer to it by name.
 */
public class OpenJspDefineItem
{
  private String name;
  private String type;

  public OpenJspDefineItem(String name, String type)
  {
    this.name  = name;
    this.type  = type;
  }

  /**
   * The tags give a PageContext scope, or 10 for a variable known only inside the tag's body;
   * nothing here reads it.
   */
  public void setScope(int scope)
  {
  }

  /**
   * A scope name as written in a tag; nothing here reads it.
   */
  public void setScope(String scope)
  {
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
}
