package oracle.jsp.parse;

import java.util.Vector;

import oracle.jsp.runtime.tree.OracleJspAttributeNode;
import oracle.jsp.runtime.tree.OracleJspFragmentNode;
import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

/** <jsp:attribute> tag handler
 */
public class OpenJspTagAttribute extends OpenJspTagHandler
{
  /**
   * validateAttributeList reads the values by position, so "name" must stay at index 0 and "trim"
   * at index 1.
   */
  private static final OpenJspAVDesc avList1[] =
    {
      new OpenJspAVDesc("name", 11, true),
      new OpenJspAVDesc("trim", 2, false)
    };

  private boolean	trim     = true;

  // Attribute name
  private String	name;

  // Local name of the attribute
  private String	localName;

  private String	prefix;

  //  The variable holding the jsp attribute string
  private String	varName;

  //  Optimization - is template text
  private boolean	templateText     = false;

  // Contains only template text
  public boolean	onlyTemplateText = true;

  // Contains no scriptlets, expressions or declarations
  public boolean	scriptless       = true;

  // Indicates if the current node is a fragment
  public boolean 	isFragment       = false;

  /** Constructor sets the tag name
   */
  public OpenJspTagAttribute()
  {
    htmlTag = "attribute"; 
  }

  /** Tag has a body
   */
  @Override
  public boolean allowsBody()
  {
    return true;
  }

  /** Always return true for <jsp:attribute>
   */
  @Override
  public boolean isTagValidInBody(JspParseState s, String cname, Class cls,
    JspParseTag jpt)
  {
    return true;
  }


  /** Adds the tag to the body list
   */
  @Override
  public void addTagToBody(JspParseState s, JspParseTag jpt)
                    throws JspParseException
  {
    // If the state reports the error and asks to stop, the body tag is not added.
    if (jpt instanceof OpenJspTagBody)
      if (s.throwParseException(new JspParseException(s, msgs.getString("bad_jspattribute_body"))))
        return;
    // Any non-text child clears onlyTemplateText; scriptlets, expressions and declarations also
    // clear scriptless.
    if (jpt instanceof JspParseTagText)
      ((JspParseTagText)jpt).setFromJspAttribute();
    else
      onlyTemplateText = false;
    if (     jpt instanceof JspParseTagScriptlet
          || jpt instanceof JspParseTagExpression
          || jpt instanceof JspParseTagDeclaration
       )
      scriptless = false; 
    body.addElement(jpt);
  }

  /** Returns the tags attribute descriptors
   */
  @Override
  public OpenJspAVDesc [] getAVDescriptions()
  {
    return avList1;
  }


  /** Validate the attribute list.
   */
  @Override
  public String validateAttributeList(JspParseState s, OpenJspAVInfo [] tia)
  {
    String tmpName = tia[0].getStringValue();
    name = tia[0].getUnquotedValue();
    if (tmpName != null)
    {
      // First guess that localName is name,
      // overridden below if a prefix
      localName = tmpName;
      // The name is split at the first colon: "c:foo" gives prefix "c" and local name "foo".
      // Without a colon, prefix stays null.
      int  index = name.indexOf(':');
      if ( index != -1)
      {
        prefix = name.substring(0, index);
        localName = name.substring(index + 1);
      }
    }
    // Trim string
    String trimStr = tia[1].getStringValue();
    // Only a case-insensitive "false" turns trimming off; an absent or other value keeps the
    // default true.
    if (trimStr != null)
      if (trimStr.equalsIgnoreCase("false")) 
        { trim = false; }
    return null;
  }

  /* Emit something like
   * String xxx = yyy;
   * 
   * That way EL expressions can be evaluated in the body only once without
   * parsing/converting the EL expression multiple times
   */
  @Override
  public void emitStart(JspEmitState s)
  {
    
    // A single text child is emitted straight into a String variable, so no body buffer is pushed
    // and emitEnd emits nothing for it.
    if( ( body != null ) && ( !isFragment) )
    {
      if( body.size() == 1)
      {
        JspParseTag jpt = (JspParseTag) body.elementAt( 0);
        String 	    textVal = null;
        if( jpt instanceof JspParseTagText )
        {
          JspParseTagText stag = (JspParseTagText) jpt;
          stag.setFromJspAttributeNoEmit();
          if( stag.hasEL() )
            textVal = stag.getELString();
          else
            textVal = stag.getString();
        }
        if( textVal != null )
        {
          templateText = true;
          // The cast holds because textVal is only non-null when the child is a text tag.
          if( ((JspParseTagText) jpt).hasEL() )
          {
            // With EL, the text is already a Java expression and is printed unquoted; plain text
            // is quoted and sanitized instead.
            s.iprintln("String "+ getVariableName( s) + " = " + textVal + ";" );
          }
          else
          {
            s.iprintln("String "+ getVariableName( s) + " = \"" + sanitizeQuotedString(textVal) + "\";" );
          }
          
        }
      }
      
      // Normally we won't do that
      if( !templateText)
      {
        // Push the current body buffer
        s.iprintln("out = pageContext.pushBody();");
        // This condition must match the one in emitEnd, so the byte writer is switched to the body
        // buffer here and back to the restored writer there.
        if ( s.parms.staticTextInBytes &&
            "oracle.jsp.runtime.OracleJspBase".equals(s.parms.extend) &&
            !s.parms.reduceTagExtCodeGen && !s.isFromFragment())
          // update to the correct writer on the body buffer
          s.iprintln("__ojsp_s_out = (com.evermind.server.http.JspCommonExtraWriter) out;"); 
      }
    }
  }
  /** Emits something like: <BR>
   *  String xxx = ((BodyContent)out).getString();<br>
   *  out = pageContext.popBody();
   */
  @Override
  public void emitEnd(JspEmitState s)
  {
    if( !isFragment )
    {
      if ( body != null )
      {
        if ( !templateText )
        { 
          // The buffered text has to be read before popBody, which restores the enclosing writer.
          s.iprintln("String " + getVariableName( s) + " = " +
                         "((BodyContent)" + "out).getString();");
          s.iprintln("out = pageContext.popBody();");
          if (    s.parms.staticTextInBytes &&
               "oracle.jsp.runtime.OracleJspBase".equals(s.parms.extend) &&
               !s.parms.reduceTagExtCodeGen && !s.isFromFragment())
            // update to the correct writer
            s.iprintln("__ojsp_s_out = (com.evermind.server.http.JspCommonExtraWriter) out;");
        }
      }
      else
      {
        // If there's no body, create an empty string
        s.println("String " + getVariableName( s) + " = \"\";");
      }
    }
  }

  public String getName()
  {
    return name;
  }
  public String getLocalName()
  {
    return localName;
  }

  public String getJspAttributePrefix()
  {
    return prefix;
  }

  public boolean isTrim()
  {
    return trim;
  }

  public String getVariableName( JspEmitState s)
  {
    // The name is allocated on first use, so emitStart, emitEnd and the fragment code all share
    // one variable.
    if( varName == null )
      varName = s.nextJspAttributeVariableName();
    return varName;
  }

  public String getTextString( )
  {
    // Assumes a non-empty body; an empty Vector makes elementAt throw
    // ArrayIndexOutOfBoundsException.
    JspParseTag jpt = (JspParseTag) body.elementAt( 0);
    if( jpt instanceof JspParseTagText )
    {
      JspParseTagText stag = (JspParseTagText) jpt;
      stag.setFromJspAttributeNoEmit();
      return stag.getString();
    }
    return null;
  }


  /** Validates this tag's parsed usage
   */
  @Override
  public void validateTagParse(JspParseState s) throws JspParseException
  {
    if ( trim )
    {
      // Trim left and right white spaces
      int     max = body.size();
      // Only the first and last children are trimmed, and only when they are text; a single text
      // child gets both sides trimmed.
      for (int i = 0; i < max; ++i)
      {
        JspParseTag jpt = (JspParseTag) body.elementAt(i);
        if ( jpt instanceof JspParseTagText )
        { // If trim content, remove leading/trailing whitespaces,
          //   they have no meaning
          if ( i == 0 )     // trim leading whitespace
            ((JspParseTagText)jpt).ltrim();
          if ( i == (max - 1) ) // trim trailing whitespace
            ((JspParseTagText)jpt).rtrim();
        }
      }
    }
  }
  
  private void emitJspFragment( JspEmitState s) throws JspEmitException
  {
    // The declaration is printed first, then the body is emitted to the fragment's own writer, and
    // the fragment is closed last.
    s.iprint("JspFragment "+ getVariableName( s) + " = ");
    JspFragment jf = generateJspFragment( s, (JspRTTag) parent );
    s.println(";");
    super.emitTagBody( jf.getOut() );
    s.parseState.fragmentSupportClass.closeFragment(jf);
  }
  
  @Override
  public void emitTagBody(JspEmitState s) throws JspEmitException
  {
    if( !isFragment )
      /* If it's not a fragment then just behave normally */
      super.emitTagBody( s);
    else
      emitJspFragment( s);
  }

  public OracleJspFragmentNode createFragNode(OracleJspParseContext ctx,
                                              OracleJspNode parent, 
                                              Vector body )
          throws JavaCodeException
  {
    // This check runs only when assertions are enabled.
    assert true == isFragment: "Node is created only when this attribute is of fragment type";

    OracleJspFragmentNode n = new OracleJspFragmentNode();
    n.setChildren( JspUtils.createChildNodes( ctx, parent, body ) );
    return n;
  }

  @Override
  public OracleJspNode createNode(OracleJspParseContext ctx, OracleJspNode parent) throws  JavaCodeException
  {
    OracleJspAttributeNode n = new OracleJspAttributeNode();
    n.setParent(parent );
    // Children are parented to the new attribute node, not to the node passed in.
    n.setChildren(JspUtils.createChildNodes( ctx, n, body ));
    return n;
  }
}
