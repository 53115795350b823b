package oracle.jsp.parse;

import java.beans.PropertyEditor;

/**
 * What the translator knows of one property of a bean: its name as it is written in the generated
 * Java and the type of its value. This base class stands for a value reached by name alone, such
 * as a declared bean variable or a custom tag's dynamic attribute; JspBeanMethodInfo is a property
 * reached through an accessor method, JspBeanFieldInfo one reached through a public field.
 */
public class JspBeanPropertyInfo
{
  /**
   * Type of the property's value. For a multi-valued (indexed) property, the type of one element.
   */
  public Class          type;

  /**
   * Set for an indexed property: its accessor takes the index as the first argument.
   */
  public boolean        isMultiValue;

  /**
   * Set when the setter's name is shared by other one-value setters of the bean, so generated
   * code leaves the choice to the Java compiler instead of converting the value first.
   */
  public boolean        overloaded;

  /**
   * Editor that turns the attribute text into the property type, or null when the value is
   * converted directly. Filled by PropertyUtil.checkForPropertyEditorClass.
   */
  public PropertyEditor propertyEditorClass;

  /**
   * Class name of the editor named by the bean's property descriptor, or null.
   */
  public String         editorClassNameFromPD;

  private String        name;

  /**
   * For subclasses that work out name and type themselves.
   */
  public JspBeanPropertyInfo()
  {
  }

  public JspBeanPropertyInfo(String name, Class type)
  {
    this.name = name;
    this.type = type;
  }

  /**
   * The name as used in generated code: a variable or field name, or a method name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * True when the property is reached by calling a method, so generated code appends a parameter
   * list to the name.
   */
  public boolean isMethod()
  {
    return false;
  }
}
