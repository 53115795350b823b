package oracle.jsp.parse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

import org.w3c.dom.Element;

/**
 * A node of the parse tree of a page: template text, a scripting element, a directive, a comment,
 * an action or a custom tag. Each node knows where it starts in the source, its parent and its
 * children (body), how to write its Java code and how to become a runtime node.
 */
public class JspParseTag
{
  protected static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";

  /**
   * The children, in source order.
   */
  public Vector body = new Vector();

  /**
   * The enclosing node, or null for the root.
   */
  public JspParseTag parent;

  /**
   * The element this node was read from when the source is a JSP document, otherwise null.
   */
  public Element xmlSrcElem;

  /**
   * Set once the call of this tag's helper method has been written, see JspRTTag.
   */
  public boolean hasHelperCallBeenEmitted;

  /**
   * Where the node starts in the source.
   */
  public JspParsePosition pos;

  /**
   * The qualified name and the attributes as written in the source, for the XML view of the page.
   */
  public String srcTagName;
  public Map    srcAttrs;

  // id in the XML view of the page, given on first use
  private int xmlViewJspId = -1;

  private static ResourceBundle msgs;


  public JspParseTag()
  {
  }

  /**
   * A node that starts at the current position of the parse.
   */
  public JspParseTag(JspParseState st)
  {
    if (st != null && st.position != null)
      pos = new JspParsePosition(st.position);
  }

  public boolean hasBody()
  {
    return body != null && body.size() > 0;
  }

  public JspParseTag getChild(int i)
  {
    return (JspParseTag) body.elementAt(i);
  }

  public void addChild(JspParseTag tag)
  {
    tag.parent = this;
    body.addElement(tag);
  }

  /**
   * True when this node or a node below it is a scriptlet, an expression or a declaration.
   */
  public boolean containsScriptingElements()
  {
    if (body == null)
      return false;
    for (int i = 0; i < body.size(); i++)
    {
      JspParseTag child = getChild(i);
      if (child != null && child.containsScriptingElements())
        return true;
    }
    return false;
  }

  /**
   * Writes the Java code of the children; a subclass adds its own code around it.
   */
  public void emit(JspEmitState st) throws JspEmitException
  {
    emitChildren(st);
  }

  protected void emitChildren(JspEmitState st) throws JspEmitException
  {
    if (body == null)
      return;
    for (int i = 0; i < body.size(); i++)
    {
      JspParseTag child = getChild(i);
      if (child != null)
        child.emit(st);
    }
  }

  /**
   * Points the line map of the emitter at the start of this node.
   */
  protected void emitLineInfo(JspEmitState st, boolean translated)
  {
    if (pos == null)
      return;
    if (pos.currentSourceFile != null)
      st.printLineInfoFile(pos.currentSourceFile);
    if (translated)
      st.printLineInfoTranslated();
    else
      st.printLineInfoUser();
    st.printLineInfo(pos.line, pos.col);
  }

  /**
   * A runtime node holding the runtime nodes of the children.
   */
  public OracleJspNode createNode(OracleJspParseContext context, OracleJspNode parentNode)
    throws JavaCodeException
  {
    OracleJspNode node = new OracleJspNode();
    node.setParent(parentNode);
    node.setChildren(JspUtils.createChildNodes(context, node, body));
    return node;
  }

  /**
   * The jsp:id of this node in the XML view of the page; ids are given in the order they are
   * asked for, counting from 1.
   */
  public int getXMLViewJspId(JspParseState st)
  {
    if (xmlViewJspId == -1)
      xmlViewJspId = st.getXMLViewJspIdCount();
    return xmlViewJspId;
  }

  /**
   * The jsp:id given to this node, or -1 when it has none yet.
   */
  int getXMLViewJspIdIfSet()
  {
    return xmlViewJspId;
  }

  /**
   * Adds this node to the XML view of the page, below the given element. Elements keep their
   * name and attributes, and get the children's view inside.
   */
  protected void addToXMLView(JspParseState st, Element parentElem)
  {
    Element e = parentElem;
    if (srcTagName != null)
    {
      String uri = st.getNamespaceOfTagName(srcTagName, xmlSrcElem);
      e = st.xvd.createElementNS(uri, srcTagName);
      if (srcAttrs != null)
      {
        java.util.Iterator it = srcAttrs.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry en = (Map.Entry) it.next();
          e.setAttribute((String) en.getKey(), JspUtils.convertToXMLViewValue((String) en.getValue()));
        }
      }
      JspUtils.setJspIdInXMLView(st, e, this);
      parentElem.appendChild(e);
    }
    addChildrenToXMLView(st, e);
  }

  protected void addChildrenToXMLView(JspParseState st, Element parentElem)
  {
    if (body == null)
      return;
    for (int i = 0; i < body.size(); i++)
    {
      JspParseTag child = getChild(i);
      if (child != null)
        child.addToXMLView(st, parentElem);
    }
  }

  /**
   * Records the name and attributes the node has in the source.
   */
  protected void setSourceForm(String tagName, Map attrs)
  {
    srcTagName = tagName;
    srcAttrs = attrs == null ? new LinkedHashMap() : attrs;
  }

  /**
   * Makes text safe inside a Java string literal: backslash, quotes and line ends are escaped,
   * other control chars and all chars above 0x7e are written as unicode escapes.
   */
  public static String sanitizeQuotedString(String str)
  {
    if (str == null)
      return null;
    StringBuffer sb = null;
    int len = str.length();
    for (int i = 0; i < len; i++)
    {
      char c = str.charAt(i);
      String rep = null;
      switch (c)
      {
        case '\\': rep = "\\\\"; break;
        case '"':  rep = "\\\""; break;
        case '\'': rep = "\\'"; break;
        case '\n': rep = "\\n"; break;
        case '\r': rep = "\\r"; break;
        case '\t': rep = "\\t"; break;
        case '\f': rep = "\\f"; break;
        case '\b': rep = "\\b"; break;
        default:
          if (c < 0x20 || c > 0x7e)
          {
            String hex = Integer.toHexString(c);
            rep = "\\u" + "0000".substring(hex.length()) + hex;
          }
      }
      if (rep != null)
      {
        if (sb == null)
        {
          sb = new StringBuffer(len + 16);
          sb.append(str, 0, i);
        }
        sb.append(rep);
      }
      else if (sb != null)
        sb.append(c);
    }
    return sb == null ? str : sb.toString();
  }

  protected static String getMsg(String key)
  {
    if (msgs == null)
      msgs = ResourceBundle.getBundle(MSG_FILE);
    return msgs.getString(key);
  }
}
