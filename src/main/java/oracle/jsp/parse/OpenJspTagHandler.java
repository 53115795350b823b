package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

import javax.el.FunctionMapper;

import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

/**
 * Base of every tag handler in the parse tree: the standard actions, the JML tags and custom tags
 * (JspRTTag). A handler holds its attribute values in avInfo, index for index with the
 * descriptors from getAVDescriptions, and its children in body.
 * <p>
 * The parser drives a handler in this order: setAttribute for each attribute of the start tag,
 * validateAttributes once the attributes are known (it binds the &lt;jsp:attribute&gt; children
 * already in the body), isTagValidInBody and addTagToBody for each child, or validateTextBody
 * when bodyIsText is set, and validateTagParse at the end tag.
 * <p>
 * Emitting runs emitTagStart, emitTagBody and emitTagEnd; by default these call emitStart, emit
 * each child, and call emitEnd.
 */
public class OpenJspTagHandler extends JspParseTag
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  protected static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  /**
   * The JML "id" attribute: the name of the variable the tag declares.
   */
  public static final OpenJspAVDesc idDesc = new OpenJspAVDesc("id", 3, true);

  /**
   * The JML "scope" attribute.
   */
  public static final OpenJspAVDesc scopeDesc =
    new OpenJspAVDesc("scope", 1, false, false,
                      new String[] { "page", "request", "session", "application" });

  /**
   * The JML variable types, see JspUtils.getJmlClassFromType.
   */
  protected static final String[] validJmlTypes =
    { "string", "boolean", "number", "fpnumber" };

  /**
   * Tag name without prefix, set by each handler's constructor.
   */
  public String          htmlTag;

  /**
   * Attribute values, in the order of getAVDescriptions.
   */
  public OpenJspAVInfo[] avInfo;

  /**
   * Set when the tag may not end with "/&gt;".
   */
  public boolean         requiresBody;

  /**
   * Set when the body is raw text handed to validateTextBody instead of parsed content.
   */
  public boolean         bodyIsText;

  /**
   * Set when scriptlets, expressions and declarations are not allowed in the body.
   */
  public boolean         scriptingDisallowed;

  /**
   * Set when a jsp:useBean occurs inside the tag, so its helper method defines request and
   * application.
   */
  public boolean         containsUseBean;

  /**
   * Resolves the EL functions of the tag's attributes when the tree is run without compiling.
   */
  public FunctionMapper  fnMapper;

  private boolean attributesValidated;

  /**
   * Tag name used in messages.
   */
  public String getTagName()
  {
    return htmlTag;
  }

  /**
   * The attribute descriptors of this tag. The default tag takes no attribute.
   */
  public OpenJspAVDesc[] getAVDescriptions()
  {
    return new OpenJspAVDesc[0];
  }

  /**
   * Pairs of ":name" and handler class name for the tags that may appear only inside this one, or
   * null.
   */
  public String[] getSubTags()
  {
    return null;
  }

  public boolean allowsBody()
  {
    return true;
  }

  /**
   * Variables the tag declares before its body, or null.
   */
  public OpenJspDefineItem[] getDefinedObjects()
  {
    return null;
  }

  /**
   * Variables the tag declares after its end, or null.
   */
  public OpenJspDefineItem[] getDefinedAfterObjects()
  {
    return null;
  }

  private void createAVInfo()
  {
    OpenJspAVDesc[] descs = getAVDescriptions();
    if (descs == null)
      descs = new OpenJspAVDesc[0];
    avInfo = new OpenJspAVInfo[descs.length];
    for (int i = 0; i < descs.length; i++)
      avInfo[i] = new OpenJspAVInfo(descs[i]);
  }

  public OpenJspAVInfo getAV(int i)
  {
    if (avInfo == null)
      createAVInfo();
    return avInfo[i];
  }

  /**
   * A request-time expression (<%= %>, $[...]) in an attribute is Java code of the page too: a
   * tag holding one cannot be moved into a helper method, where the page's locals are not seen.
   * EL values are evaluated through the page context and do not count (as in JspRTTag's
   * containsRequestTimeScriptAttributeValues).
   */
  public boolean containsScriptingElements()
  {
    for (int i = 0; avInfo != null && i < avInfo.length; i++)
      if (avInfo[i] != null && avInfo[i].isExpression() && !avInfo[i].attributeValueHasEL())
        return true;
    return super.containsScriptingElements();
  }

  /**
   * The value of the named attribute, or null when the tag has no such attribute.
   */
  public OpenJspAVInfo findAV(String name)
  {
    if (avInfo == null)
      createAVInfo();
    for (int i = 0; i < avInfo.length; i++)
      if (avInfo[i].desc.name.equals(name))
        return avInfo[i];
    return null;
  }

  /**
   * The value of the named attribute, not yet given: an unknown name becomes a dynamic attribute
   * of a custom tag (under qName) where the tag takes one. Reports an unknown or repeated
   * attribute and answers null.
   */
  private OpenJspAVInfo unsetAV(JspParseState st, String name, String qName)
    throws JspParseException
  {
    OpenJspAVInfo av = findAV(name);
    if (av == null && this instanceof JspRTTag
        && ((JspRTTag)this).addAttributeIfDynamic(st, qName))
      av = avInfo[avInfo.length - 1];
    if (av == null)
    {
      st.throwParseException(new JspParseException(st,
        MessageFormat.format(msgs.getString("bad_attr"), name)));
      return null;
    }
    if (av.valueExists() || av.isJspAttribute())
    {
      st.throwParseException(new JspParseException(st,
        MessageFormat.format(msgs.getString("duplicate_attr"), name)));
      return null;
    }
    return av;
  }

  /**
   * Sets one attribute of the start tag. An unknown name is accepted only as a dynamic attribute
   * of a custom tag.
   */
  public void setAttribute(JspParseState st, String name, String value)
    throws JspParseException
  {
    OpenJspAVInfo av = unsetAV(st, name, name);
    if (av == null)
      return;
    av.setValue(st, value);
  }

  /**
   * Binds the &lt;jsp:attribute&gt; children in the body, checks that required attributes are
   * given, and passes the values to validateAttributeList. Runs once; later calls do nothing.
   */
  public void validateAttributes(JspParseState st) throws JspParseException
  {
    if (attributesValidated)
      return;
    attributesValidated = true;
    if (avInfo == null)
      createAVInfo();
    for (int i = 0; i < body.size(); i++)
      if (body.elementAt(i) instanceof OpenJspTagAttribute)
        bindJspAttribute(st, (OpenJspTagAttribute)body.elementAt(i));

    for (int i = 0; i < avInfo.length; i++)
    {
      if (avInfo[i].desc.required && !avInfo[i].valueExists() && !avInfo[i].isJspAttribute())
      {
        if (st.throwParseException(new JspParseException(st,
              MessageFormat.format(msgs.getString("need_attr"), avInfo[i].desc.name))))
          return;
      }
    }
    String err = validateAttributeList(st, avInfo);
    if (err != null)
      st.throwParseException(new JspParseException(st, err));
  }

  /**
   * Makes a &lt;jsp:attribute&gt; child the value of the attribute it names. A request-time value
   * is accepted only where the attribute takes one; where it takes none, template text becomes the
   * value. A fragment attribute marks the child as a fragment.
   */
  private void bindJspAttribute(JspParseState st, OpenJspTagAttribute attr)
    throws JspParseException
  {
    String name = attr.getLocalName();
    if (name == null)
      return;
    OpenJspAVInfo av = unsetAV(st, name, attr.getName());
    if (av == null)
      return;
    if (av.desc.isFragment)
      attr.isFragment = true;
    else if (!av.desc.canbeRequestTime() && !av.desc.isDeferred() && !attr.onlyTemplateText)
    {
      st.throwParseException(new JspParseException(st,
        MessageFormat.format(msgs.getString("bad_jspattribute_requesttime"), name)));
      return;
    }
    else if (!av.desc.canbeRequestTime() && !av.desc.isDeferred() && attr.body.size() > 0)
    {
      av.setValue(st, attr.getTextString());
      return;
    }
    av.setJspAttributeNode(attr);
  }

  /**
   * Checks the attribute values once they are all set. Returns an error message, or null when
   * they are accepted.
   */
  public String validateAttributeList(JspParseState st, OpenJspAVInfo[] avList)
  {
    return null;
  }

  /**
   * Whether the given tag may appear directly in this tag's body.
   */
  public boolean isTagValidInBody(JspParseState st, String tagName, Class tagClass,
                                  JspParseTag tag)
  {
    return true;
  }

  /**
   * Adds a child to the body. A &lt;jsp:attribute&gt; arriving after the attributes were validated
   * is bound at once; the first other child (not whitespace) completes the attribute validation.
   */
  public void addTagToBody(JspParseState st, JspParseTag tag) throws JspParseException
  {
    if (tag instanceof OpenJspTagAttribute)
    {
      if (attributesValidated)
        bindJspAttribute(st, (OpenJspTagAttribute)tag);
    }
    else if (!attributesValidated && !JspUtils.isTagWhitespace(tag))
      validateAttributes(st);
    body.addElement(tag);
  }

  /**
   * Receives the raw body of a tag whose bodyIsText is set. By default it is kept as text that is
   * written out unescaped.
   */
  public void validateTextBody(JspParseState st, String bodyText) throws JspParseException
  {
    JspParseTagText tTag = new JspParseTagText(this);
    tTag.setEscapeEnabled(false);
    tTag.addLine(bodyText);
    body.addElement(tTag);
  }

  /**
   * Checks the tag once its end is reached: the attributes, if nothing validated them yet, a body
   * the handler does not allow (allowsBody), and a body required by requiresBody.
   */
  public void validateTagParse(JspParseState st) throws JspParseException
  {
    validateAttributes(st);
    if (!allowsBody() && hasBody())
      st.throwParseException(new JspParseException(st,
        MessageFormat.format(msgs.getString("no_slash"), getTagName())));
    if (requiresBody && !hasBody())
      st.throwParseException(new JspParseException(st,
        MessageFormat.format(msgs.getString("no_body"), getTagName())));
  }

  /**
   * The namespace URI of the element in a JSP document, or null for standard syntax.
   */
  public String getNameSpaceURI(JspParseState st)
  {
    if (xmlSrcElem == null)
      return null;
    return ((org.w3c.dom.Node)xmlSrcElem).getNamespaceURI();
  }

  /**
   * Maps the tag's Java lines to its start line, then emits it.
   */
  public void emit(JspEmitState st) throws JspEmitException
  {
    emitLineInfo(st, false);
    if (!(this instanceof JspRTTag))
      emitJspAttributes(st);
    emitTagStart(st);
    emitTagBody(st);
    emitTagEnd(st);
  }

  public void emitTagStart(JspEmitState st) throws JspEmitException
  {
    emitStart(st);
  }

  /**
   * Emits the children in order. &lt;jsp:attribute&gt; children are left out, emitJspAttributes
   * writes them.
   */
  public void emitTagBody(JspEmitState st) throws JspEmitException
  {
    for (int i = 0; i < body.size(); i++)
    {
      JspParseTag tag = (JspParseTag)body.elementAt(i);
      if (isBodyNode(tag))
        tag.emit(st);
    }
  }

  /**
   * True when the tag has a body: jsp:attribute elements are not part of it, nor is whitespace
   * next to them.
   */
  public boolean hasBody()
  {
    for (int i = 0; body != null && i < body.size(); i++)
      if (isBodyNode((JspParseTag)body.elementAt(i)))
        return true;
    return false;
  }

  /**
   * False for a jsp:attribute element of this tag and for whitespace next to one.
   */
  protected boolean isBodyNode(JspParseTag tag)
  {
    if (tag instanceof OpenJspTagAttribute)
      return false;
    if (!JspUtils.isTagWhitespace(tag))
      return true;
    for (int i = 0; i < body.size(); i++)
      if (body.elementAt(i) instanceof OpenJspTagAttribute)
        return false;
    return true;
  }

  public void emitTagEnd(JspEmitState st) throws JspEmitException
  {
    emitEnd(st);
  }

  /**
   * An action without a runtime node of its own runs only as compiled code, so a page run as a
   * tree (generic servlet mode) cannot hold it; the actions that have a node override this.
   */
  public OracleJspNode createNode(OracleJspParseContext context, OracleJspNode parentNode)
    throws JavaCodeException
  {
    String where = pos == null ? "" : pos.currentSourceFile + ":" + pos.line + ": ";
    throw new JavaCodeException(where + MessageFormat.format(
      msgs.getString("jspbody_jspattribute_not_allowed"),
      srcTagName != null ? srcTagName : getTagName()));
  }

  /**
   * Code before the body. A tag that emits nothing there keeps this default.
   */
  public void emitStart(JspEmitState st)
  {
  }

  /**
   * Code after the body. A tag that emits nothing there keeps this default.
   */
  public void emitEnd(JspEmitState st)
  {
  }

  /**
   * Emits each &lt;jsp:attribute&gt; child into its own variable and makes that variable the value
   * of the attribute, so the attribute setters that follow use it.
   */
  protected void emitJspAttributes(JspEmitState st) throws JspEmitException
  {
    for (int i = 0; i < body.size(); i++)
    {
      if (!(body.elementAt(i) instanceof OpenJspTagAttribute))
        continue;
      OpenJspTagAttribute attr = (OpenJspTagAttribute)body.elementAt(i);
      attr.emit(st);
      if (avInfo == null)
        continue;
      for (int j = 0; j < avInfo.length; j++)
      {
        if (avInfo[j].getJspAttributeNode() == attr)
        {
          avInfo[j].setStringValue(attr.getVariableName(st));
          break;
        }
      }
    }
  }

  /**
   * Opens a fragment for the body being emitted; the caller prints around the expression written
   * here, emits the body into the fragment's getOut(), and closes it through the fragment support
   * class.
   */
  protected JspFragment generateJspFragment(JspEmitState st, JspRTTag parentTag)
  {
    return st.parseState.fragmentSupportClass.openFragment(st, parentTag);
  }

  /**
   * Collects, for compile-time tag reuse, the declarations of the classic handlers used below this
   * tag, keyed by variable name. They are read from the helper's "tags" arguments, in the order
   * emitChildrenList passes them; with includeSelf, this tag's own handler comes first.
   */
  protected void emitChildrenDecl(Map declarations, int index, boolean includeSelf)
  {
    collectChildrenDecl(declarations, index, includeSelf);
  }

  private int collectChildrenDecl(Map declarations, int index, boolean includeSelf)
  {
    if (includeSelf && this instanceof JspRTTag && !((JspRTTag)this).isSimpleTag())
    {
      JspRTTag t = (JspRTTag)this;
      if (!declarations.containsKey(t.getTagVarName()))
        declarations.put(t.getTagVarName(),
                         t.getTagClassName() + " " + t.getTagVarName() + " = ("
                         + t.getTagClassName() + ") tags[" + index + "];");
      index++;
    }
    for (int i = 0; i < body.size(); i++)
    {
      Object child = body.elementAt(i);
      if (child instanceof OpenJspTagHandler)
        index = ((OpenJspTagHandler)child).collectChildrenDecl(declarations, index, true);
    }
    return index;
  }

  /**
   * Appends to a helper call the classic handlers used below this tag, in the order
   * emitChildrenDecl reads them: by name, or (in a fragment, which has no handler variables)
   * from the classic tags array by handler id.
   */
  protected String emitChildrenList(int index, String list, boolean byName)
  {
    StringBuffer sb = new StringBuffer(list);
    collectChildrenList(sb, new int[] { index }, byName, false);
    return sb.toString();
  }

  private void collectChildrenList(StringBuffer sb, int[] index, boolean byName,
                                   boolean includeSelf)
  {
    if (includeSelf && this instanceof JspRTTag && !((JspRTTag)this).isSimpleTag())
    {
      sb.append(", ");
      String var = ((JspRTTag)this).getTagVarName();
      if (byName)
        sb.append(var);
      else
        sb.append(JspRTTag.CLASSIC_TAGS_ARRAY).append("[")
          .append(var.substring(JspRTTag.TAG_HANDLER_NAME_CT_REUSE.length())).append("]");
      index[0]++;
    }
    for (int i = 0; i < body.size(); i++)
    {
      Object child = body.elementAt(i);
      if (child instanceof OpenJspTagHandler)
        ((OpenJspTagHandler)child).collectChildrenList(sb, index, byName, true);
    }
  }
}
