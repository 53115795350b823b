package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/***************************************************************************
* This tag-processor handles the <sml:useVariable> tag, which
* declares a scripting variable.
***************************************************************************/
public class OpenJspTagUseVariable extends OpenJspTagHandler
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle( MSG_FILE );
  /**
   * Shared by every instance and filled by the first constructor. The slot order (0 id, 1 scope, 2
   * type, 3 value) is what getAV(n) and validateAttributeList index by.
   */
  private static final OpenJspAVDesc [] avList = new OpenJspAVDesc[4];
  private OpenJspDefineItem itemList[];
  private String varType;
  private int dimension1, dimension2;
  private Class baseType;
  
  ///////////////////////////////////////////////////////////////////////////
  public OpenJspTagUseVariable()
  {
    htmlTag = "useVariable";
    if (avList[0] == null) {
      avList[0] = OpenJspTagHandler.idDesc;
      avList[1] = OpenJspTagHandler.scopeDesc;
      avList[2] = new OpenJspAVDesc("type", 1, true, false, validJmlTypes);
      avList[3] = new OpenJspAVDesc("value", 12, false);
    }
  }

  public boolean allowsBody() { return false; }
  public OpenJspAVDesc[] getAVDescriptions() { return avList; }

  ///////////////////////////////////////////////////////////////////////////
  //Returns the integer equivalent of a dimension qualifier.
  //If the qualifier generates an error, then returns -1.
  private int getDimension(String dim )
  {
    // Only a leading "[n]" is read and text after ']' is ignored: "[ 12 ]x" gives 12. "[]", "[0]",
    // "[-2]" and "[abc]" all give -1.
    if (dim.charAt(0) != '[') return -1;
    int idx = dim.indexOf(']');
    if (idx == -1) return -1;
    String num = dim.substring(1,idx);
    num = num.trim();
    if (num.length() == 0) return -1;

    try {
      Integer d = Integer.valueOf( num );
      if (d.intValue() <= 0) return -1;
      return d.intValue();
    } catch (Throwable t) {}

    return -1;
  }
    
  ///////////////////////////////////////////////////////////////////////////
  //This subroutine checks that JML type is correct, and that the
  //value and type are consistent.  On error, it returns an error message;
  //otherwise it returns null.
  public String validateAttributeList(JspParseState st, OpenJspAVInfo[] avList)
  {
    //Set default scope
    if (avList[1].valueExists() == false)
      avList[1].setStringValue("page");

    //Check the JML type.
    String type = avList[2].getStringValue();
    //See if this type exists...
    varType = JspUtils.getJmlClassFromType(type);
    // An unknown type stops validation here, so baseType is left as it was.
    if (varType == null) return msgs.getString("bad_type");
    
    //Find the Java-level type for use in the default-value tests, etc...
    //This only works correctly for primitive types, plus Strings.
    if (type.startsWith("boolean")) {
      baseType = boolean.class;
    } else if (type.startsWith("number")) {
      baseType = int.class;
    } else if (type.startsWith("fpnumber")) {
      baseType = double.class;
    } else {
      // The String class is looked up once and kept in stringClass.
      baseType = (stringClass==null) ? stringClass = classForName("java.lang.String") : stringClass;
    }

    //Initialize dimension-values
    dimension1 = dimension2 = 0;

    // A missing value attribute is valid and means no initial value.
    if (avList[3].valueExists() == false) return null;
    String value = getAV(3).getExpression();

    // Expressions are not checked here. emitSetValue wraps them in a conversion to baseType
    // instead.
    if (avList[3].isExpression() == true)
    {
      //For now, assume that any expression works
      return null;
    } else {
      //We have a constant.  Make sure that it makes sense
      //for the given JML type.
      if (dimension1 != 0)
      {
        //If the variable was an array,
        //then the only valid constant value is empty.
        return msgs.getString( "const_as_array" );
      }

      // A null result means the constant cannot be read as baseType; the message names the JML
      // type.
      Object o = JspUtils.convertConstant( value, baseType );
      if (o == null) return MessageFormat.format( msgs.getString("cannot_convert_const"), type);
    }

    return null;  //A null return means that everything's OK.
  }


  ///////////////////////////////////////////////////////////////////////////
  public OpenJspDefineItem[] getDefinedObjects()
  {
    //Only set up the item-list the first time we're queried.
    if (itemList == null)
    {
      // Built once and reused. It uses varType, which only validateAttributeList sets, so
      // validation must run first.
      itemList = new OpenJspDefineItem[1];
      itemList[0] = new OpenJspDefineItem( getAV(0).getStringValue(), varType );
      itemList[0].setScope( getAV(1).getStringValue() );
    }

    return itemList;
  }


  ///////////////////////////////////////////////////////////////////////////
  //This subroutine takes care of performing an assignment for a RValueExpression.
  //An expression value is converted to the base type before the assignment.
  private void emitSetValue( JspEmitState st, String name, String value )
  {
    // No value attribute means no setValue call is generated.
    if (value == null) return;
    if (getAV(3).isExpression() == true)
    {
      // Constants were already converted in emitStart, so only expressions are converted here.
      value = JspUtils.convertExpression( value, baseType );
    }

    st.iprintln( name + ".setValue( " + value +   ");" );
  }


  ///////////////////////////////////////////////////////////////////////////
  public void emitStart( JspEmitState st )
  {
    String value;

    if (getAV(3).valueExists() == true)
    {
      value = getAV(3).getExpression();
      
      if (getAV(3).isExpression() == false)
      {
        {
          // If conversion fails, the string literal "0" is emitted in place of the value.
          Object o = JspUtils.convertConstant( value, baseType );
          if (o != null) {
            value = o.toString();
          } else {
            value = "\"0\"";
          }
        }
      }
    } else {
      value = null;
    }

    // The variable is declared without an initializer; any initial value is assigned afterwards
    // through setValue.
    JspUtils.emitDeclaration( st,
                              getAV(0).getStringValue(),  //id
                              getAV(1).getStringValue(),  //scope
                              varType,                 //class
                              varType,              //instance
                              null, null );         //no initialization

    JspUtils.emitEndDeclaration( st );

    // This must come after emitEndDeclaration so the assignment follows the finished declaration.
    emitSetValue( st, getAV(0).getStringValue(), value );
  }

  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException becomes an unchecked error, so callers need no try
      // block.
      throw new NoClassDefFoundError (e.getMessage());
    }
  }
  /**
   * Cache for java.lang.String, filled on first use in validateAttributeList.
   */
  static Class stringClass;
  }
