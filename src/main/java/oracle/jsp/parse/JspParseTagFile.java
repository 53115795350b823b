package oracle.jsp.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.FunctionInfo;

import oracle.jsp.runtime.tree.OracleJspFileNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;

import org.w3c.dom.Element;

/**
 * The root of the parse tree of a page or tag file. It is made from the reader of a standard
 * syntax source or from the document element of a JSP document; parse fills it, emit writes the
 * code of its children into the service method, createTree makes the runtime tree.
 */
public class JspParseTagFile extends JspParseTag
{
  /** the encoding a byte order mark names, or null */
  public String BOMEncoding;
  /** the encoding of the jsp-property-group of the page, or null */
  public String configEncoding;
  /** the pageEncoding of the page directive, or null */
  public String pageEncoding;
  /** the encoding the source was read with */
  public String defaultCharSet;
  /** the encoding of the XML prolog of a JSP document */
  public String xmlEncoding;

  private BufferedReader in;
  private String fileName;


  /**
   * A page or tag file in standard syntax, to be read from in; encoding is what it is read with.
   */
  public JspParseTagFile(JspParseState st, BufferedReader in, String encoding)
  {
    this(in, encoding);
    if (st != null && st.parms != null)
      fileName = st.parms.sourceFileName;
  }

  /**
   * As above, for a caller that has no parse state yet; parse gets it.
   */
  protected JspParseTagFile(BufferedReader in, String encoding)
  {
    this.in = in;
    this.defaultCharSet = encoding;
    pos = new JspParsePosition(null, 1, 1);
  }

  /**
   * A JSP document, read from its document element.
   */
  public JspParseTagFile(JspParseState st, Element docElem, String fileName)
  {
    this.xmlSrcElem = docElem;
    this.fileName = fileName;
    pos = new JspParsePosition(fileName, 1, 1);
  }

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
    if (pos != null)
      pos.currentSourceFile = fileName;
  }

  /**
   * Reads the whole source into the tree. Parse errors are reported through the state; an
   * encoding that differs from the one the page was read with raises JspEncodingException.
   */
  public void parse(JspParseState st) throws JspParseException
  {
    parse(st, false);
  }

  protected void parse(JspParseState st, boolean directivesOnly) throws JspParseException
  {
    if (fileName == null && st.parms != null)
      setFileName(st.parms.sourceFileName);
    st.position.currentSourceFile = fileName;
    if (xmlSrcElem != null)
    {
      st.parseXMLRoot(this, xmlSrcElem, directivesOnly);
      return;
    }
    String text;
    try
    {
      text = JspParseState.readAll(in);
    }
    catch (IOException e)
    {
      // the reader stays open: its stream is the caller's, which may reread it from its mark
      st.throwParseException(new JspParseException(st, e));
      return;
    }
    // a byte order mark that survived decoding is not page text
    if (text.length() > 0 && text.charAt(0) == '\uFEFF')
      text = text.substring(1);
    st.parseRoot(this, text, directivesOnly);
  }

  public void emit(JspEmitState st) throws JspEmitException
  {
    emitChildren(st);
  }

  /**
   * The runtime tree of the page, for generic servlet mode.
   */
  public OracleJspFileNode createTree(JspParseState st, OracleJspParseContext context)
  {
    OracleJspFileNode node = new OracleJspFileNode();
    String buffer = st.getDirectiveAttrValue("page", "buffer");
    int bufferSize = JspUtils.translateBufferSize(buffer != null ? buffer : st.parms.defaultBufferSz);
    node.setPageSettings(JspUtils.getContentTypeAndEncodingUsed(st, this)[0],
                         st.getDirectiveAttrValue("page", "errorPage"),
                         JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "session"), true),
                         bufferSize < 0 ? JspWriter.DEFAULT_BUFFER : bufferSize,
                         JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "autoFlush"), true));
    // the EL functions the page calls, by name, as the emitter maps them for a compiled page
    List functions = new ArrayList();
    for (int i = 0; i < st.elFunctionsUsed.size(); i++)
    {
      for (Iterator it = ((Map) st.elFunctionsUsed.get(i)).entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry e = (Map.Entry) it.next();
        String prefix = ((String) e.getKey()).substring(0, ((String) e.getKey()).indexOf(':'));
        FunctionInfo f = (FunctionInfo) e.getValue();
        functions.add(new String[] { prefix.equals("#default") ? "" : prefix, f.getName(),
                                     f.getFunctionClass(), f.getFunctionSignature() });
      }
    }
    node.setFunctions(functions);
    try
    {
      node.setChildren(JspUtils.createChildNodes(context, node, body));
    }
    catch (JavaCodeException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
    return node;
  }

  /**
   * A description of the node with the given jsp:id in the XML view, for validator messages.
   */
  public String getNodeById(String id)
  {
    JspParseTag tag = findById(this, id);
    if (tag == null || tag.pos == null)
      return "";
    String name = tag.srcTagName != null ? tag.srcTagName : tag.getClass().getName();
    return MessageFormat.format(getMsg("fill_out_id_map"), tag.pos.currentSourceFile, name,
                                Integer.toString(tag.pos.line), Integer.toString(tag.pos.col));
  }

  private JspParseTag findById(JspParseTag tag, String id)
  {
    for (int i = 0; tag.body != null && i < tag.body.size(); i++)
    {
      JspParseTag child = tag.getChild(i);
      if (child == null)
        continue;
      if (id.equals(Integer.toString(child.getXMLViewJspIdIfSet())))
        return child;
      JspParseTag found = findById(child, id);
      if (found != null)
        return found;
    }
    return null;
  }
}
