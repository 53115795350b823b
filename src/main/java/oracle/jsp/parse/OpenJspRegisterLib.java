/*
 * Registers the built-in tag library: 22 tag names, each paired by position with the handler class
 * for that tag. The handler classes are loaded by name once, while this class initializes, and
 * each is cached in a static field. If a class cannot be found, initialization stops with
 * NoClassDefFoundError. Callers read names from getTagNames and classes from getClassList, and
 * must index the two arrays in step.
 */
package oracle.jsp.parse;

public class OpenJspRegisterLib implements OpenJspTagLib
{
  /**
   * Each ternary loads its class and stores it in the matching static field, so the second
   * transform entry reuses the class already loaded. Entries 16 and 17 both hold
   * OpenJspTagTransform, which pairs it with both styleSheet and transform in names.
   */
  private static final Class[] classes = new Class[] {
    OpenJspRegisterLib.callClass        == null ? OpenJspRegisterLib.callClass          = classForName("oracle.jsp.parse.OpenJspTagCall") : OpenJspRegisterLib.callClass,
    OpenJspRegisterLib.chooseClass      == null ? OpenJspRegisterLib.chooseClass        = classForName("oracle.jsp.parse.OpenJspTagChoose") : OpenJspRegisterLib.chooseClass,
    OpenJspRegisterLib.flushClass       == null ? OpenJspRegisterLib.flushClass         = classForName("oracle.jsp.parse.OpenJspTagFlush") : OpenJspRegisterLib.flushClass,
    OpenJspRegisterLib.forClass         == null ? OpenJspRegisterLib.forClass           = classForName("oracle.jsp.parse.OpenJspTagFor") : OpenJspRegisterLib.forClass,
    OpenJspRegisterLib.forEachClass     == null ? OpenJspRegisterLib.forEachClass       = classForName("oracle.jsp.parse.OpenJspTagForeach") : OpenJspRegisterLib.forEachClass,
    OpenJspRegisterLib.forwardClass     == null ? OpenJspRegisterLib.forwardClass       = classForName("oracle.jsp.parse.OpenJspTagForward") : OpenJspRegisterLib.forwardClass,
    OpenJspRegisterLib.getPropertyClass == null ? OpenJspRegisterLib.getPropertyClass   = classForName("oracle.jsp.parse.OpenJspTagGetProperty") : OpenJspRegisterLib.getPropertyClass,
    OpenJspRegisterLib.ifClass          == null ? OpenJspRegisterLib.ifClass            = classForName("oracle.jsp.parse.OpenJspTagIf") : OpenJspRegisterLib.ifClass,
    OpenJspRegisterLib.includeClass     == null ? OpenJspRegisterLib.includeClass       = classForName("oracle.jsp.parse.OpenJspTagInclude") : OpenJspRegisterLib.includeClass,
    OpenJspRegisterLib.lockClass        == null ? OpenJspRegisterLib.lockClass          = classForName("oracle.jsp.parse.OpenJspTagLock") : OpenJspRegisterLib.lockClass,
    OpenJspRegisterLib.pluginClass      == null ? OpenJspRegisterLib.pluginClass        = classForName("oracle.jsp.parse.OpenJspTagPlugin") : OpenJspRegisterLib.pluginClass,
    OpenJspRegisterLib.printClass       == null ? OpenJspRegisterLib.printClass         = classForName("oracle.jsp.parse.OpenJspTagPrint") : OpenJspRegisterLib.printClass,
    OpenJspRegisterLib.removeClass      == null ? OpenJspRegisterLib.removeClass        = classForName("oracle.jsp.parse.OpenJspTagRemove") : OpenJspRegisterLib.removeClass,
    OpenJspRegisterLib.returnClass      == null ? OpenJspRegisterLib.returnClass        = classForName("oracle.jsp.parse.OpenJspTagReturn") : OpenJspRegisterLib.returnClass,
    OpenJspRegisterLib.setClass         == null ? OpenJspRegisterLib.setClass           = classForName("oracle.jsp.parse.OpenJspTagSet") : OpenJspRegisterLib.setClass,
    OpenJspRegisterLib.setPropertyClass == null ? OpenJspRegisterLib.setPropertyClass   = classForName("oracle.jsp.parse.OpenJspTagSetProperty") : OpenJspRegisterLib.setPropertyClass,
    OpenJspRegisterLib.transformClass   == null ? OpenJspRegisterLib.transformClass     = classForName("oracle.jsp.parse.OpenJspTagTransform") : OpenJspRegisterLib.transformClass,
    OpenJspRegisterLib.transformClass   == null ? OpenJspRegisterLib.transformClass     = classForName("oracle.jsp.parse.OpenJspTagTransform") : OpenJspRegisterLib.transformClass,
    OpenJspRegisterLib.useBeanClass     == null ? OpenJspRegisterLib.useBeanClass       = classForName("oracle.jsp.parse.OpenJspTagUseBean") : OpenJspRegisterLib.useBeanClass,
    OpenJspRegisterLib.useCookieClass   == null ? OpenJspRegisterLib.useCookieClass     = classForName("oracle.jsp.parse.OpenJspTagUseCookie") : OpenJspRegisterLib.useCookieClass,
    OpenJspRegisterLib.useFormClass     == null ? OpenJspRegisterLib.useFormClass       = classForName("oracle.jsp.parse.OpenJspTagUseForm") : OpenJspRegisterLib.useFormClass,
    OpenJspRegisterLib.useVariableClass == null ? OpenJspRegisterLib.useVariableClass   = classForName("oracle.jsp.parse.OpenJspTagUseVariable") : OpenJspRegisterLib.useVariableClass,
  };

  // Tag names, index for index with classes
  private static final String[] names    = new String[] {
    "call", "choose", "flush", "for", "forEach", "forward", "getProperty", "if", "include", "lock", "plugin", "print", "remove", "return", "set", "setProperty", "styleSheet", "transform", "useBean", "useCookie", "useForm", "useVariable"
  };

  /**
   * These cache fields have no initializers of their own, so the values stored while building
   * classes stay in place after initialization.
   */
  static Class callClass;
  static Class chooseClass;
  static Class flushClass;
  static Class forClass;
  static Class forEachClass;
  static Class forwardClass;
  static Class getPropertyClass;
  static Class ifClass;
  static Class includeClass;
  static Class lockClass;
  static Class pluginClass;
  static Class printClass;
  static Class removeClass;
  static Class returnClass;
  static Class setClass;
  static Class setPropertyClass;
  static Class transformClass;
  static Class useBeanClass;
  static Class useCookieClass;
  static Class useFormClass;
  static Class useVariableClass;

  /**
   * Returns the shared static array itself, not a copy, so a caller that changes it changes it for
   * every instance.
   */
  public Class[] getClassList() { return classes;}
  /**
   * No class-name list is given; handlers are supplied only as loaded Class objects.
   */
  public String[] getClassNameList() { return null;}
  /**
   * Returns the same shared array each time; names[i] is the tag handled by getClassList()[i].
   */
  public String[] getTagNames() { return names;}
  public boolean registerAlternateSyntax() { return true;}

  /**
   * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error, so it can be
   * thrown from the static initializers without being declared.
   */
  static Class classForName(String name)
  {
    try
      {
        return Class.forName(name);
      }
    catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
