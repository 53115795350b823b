package oracle.jsp.parse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The state of one translation and the parser that fills it. It reads the page (standard syntax
 * from text, JSP documents from the DOM of the document) into a tree of JspParseTag nodes below
 * the JspParseTagFile root, and keeps what the emitter needs besides the tree: the directives,
 * the taglib directives, the declarations, the beans and scripting variables, the EL functions
 * used, the tag file directives and the dependencies of the page.
 * <p>
 * Errors go through throwParseException: each is recorded, and the exception handler installed
 * by the translator decides whether it is thrown at once.
 */
public class JspParseState
{
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  public static final String JSP_NS = "http://java.sun.com/JSP/Page";
  private static final String TAGDIR_URN = "urn:jsptagdir:";
  private static final String TLD_URN = "urn:jsptld:";

  /** the translation parameters */
  public Jsp2JavaParms parms;
  /** where the parse is: file, line and column */
  public JspParsePosition position = new JspParsePosition();

  // --- taglibs, tags and EL
  /** JspDirectiveTaglibInfo by prefix (by namespace URI in JSP documents) */
  public Hashtable jspDirectiveTaglibInfoTable = new Hashtable();
  /** every custom tag of the page, in source order */
  public Vector jspRTTagList = new Vector();
  /** the EL function sets used; entry i goes to function mapper i */
  public ArrayList elFunctionsUsed = new ArrayList();
  public int elFunctionCounter = -1;
  /** pieces of the attribute value last parsed for EL, see JspUtils */
  public ArrayList attributeValueElPieces;
  /** set by the first classic custom tag */
  public boolean containsClassicTag;
  /** set when a classic tag sits inside a fragment and compile-time tag reuse is on */
  public boolean classicTagsInFragmentClass;
  /** writes the fragment classes of jsp:attribute fragments and simple tag bodies */
  public JspFragmentSupport fragmentSupportClass = new JspFragmentSupport();

  // --- page level results
  /** declarations: a line (Integer, counted from 0), the file name, then the text */
  public Vector declarations = new Vector();
  /** beans and scripting variables declared so far */
  public BeanTable beans = new BeanTable();
  /** the files the page depends on */
  public DependencyInfo dependencies = new DependencyInfo();
  /** attributes and variables of a tag file's attribute and variable directives */
  public Vector tagFileAttributeVector = new Vector();
  public Vector tagFileVariableVector = new Vector();

  // --- JSP documents
  /** the element being read in a JSP document, and the one before it */
  public Element curXmlSrcElem;
  public Element prevXmlSrcElem;
  /** no XML declaration in the output */
  public boolean omitXmlDecl;
  /** the DOCTYPE of the output, from jsp:output */
  public String doctypeRootElem;
  public String doctypePublic;
  public String doctypeSystem;
  /** the XML view of the page, built for tag library validators */
  public Document xvd;

  private TranslatorPluginSupport tps;
  private JspParseState outerState;
  private int pageType;
  private Vector parseExceptions = new Vector();
  private Hashtable directives = new Hashtable();
  private Hashtable uriToLocMapping;
  private boolean noWebXml;
  private int varCount;
  private int xmlViewJspIdCount;
  private JspBeanInfo thisBean;
  // compile-time tag reuse: usage key + depth -> handler id
  private ArrayList tagUsageKeys = new ArrayList();
  private ArrayList tagUsageClasses = new ArrayList();
  private ArrayList tagUsageUsages = new ArrayList();
  // the text being scanned
  private String src;
  private int idx;
  // parsing tag file directives only
  private boolean directivesOnly;
  // enclosing scriptless bodies and fragments
  private int scriptlessDepth;
  private int fragmentDepth;
  // the root of the translation unit
  private JspParseTagFile root;


  public JspParseState(JspParseState outerState, Jsp2JavaParms parms)
  {
    this(outerState, parms, null);
  }

  /**
   * @param outerState the state of the translation that started this one (a page whose tag file
   *                   is translated), or null
   * @param parms the translation parameters
   * @param tps the plugins of the translator; its exception handler rules throwParseException
   */
  public JspParseState(JspParseState outerState, Jsp2JavaParms parms, TranslatorPluginSupport tps)
  {
    this.outerState = outerState;
    this.parms = parms;
    this.tps = tps;
    if (parms != null)
      position.currentSourceFile = parms.sourceFileName;
    if (parms != null && parms.xmlStyleSrc)
      omitXmlDecl = false;
    // Jspc -extraImports: the emitter writes parms.imports into the page header
    for (int i = 0; outerState == null && parms != null && parms.extraImports != null
                    && i < parms.extraImports.size(); i++)
      JspUtils.addImport((String) parms.extraImports.elementAt(i), this);
  }

  // =================================================================== errors

  /**
   * Records a parse error and asks the exception handler what to do with it: it may throw the
   * exception. Returns true when the caller should stop, false to go on parsing.
   */
  public boolean throwParseException(JspParseException e) throws JspParseException
  {
    parseExceptions.addElement(e);
    if (e instanceof JspEncodingException)
      throw e;
    SingleExceptionHandler handler = getExceptionHandler();
    if (handler != null)
      return handler.handleException(e, this);
    return false;
  }

  public boolean getHasParseExceptions()
  {
    return parseExceptions.size() > 0;
  }

  private SingleExceptionHandler getExceptionHandler()
  {
    if (tps != null && tps.getAttribute(SingleExceptionHandler.ATTRIBUTE) != null)
      return (SingleExceptionHandler) tps.getAttribute(SingleExceptionHandler.ATTRIBUTE);
    if (outerState != null)
      return outerState.getExceptionHandler();
    return null;
  }

  // =================================================================== simple state

  /**
   * 0 for a page, 2 for a tag file.
   */
  public void setPageType(int pageType)
  {
    this.pageType = pageType;
  }

  public boolean isTagFile()
  {
    return pageType == 2;
  }

  /**
   * Prepares the state for a tag file: no XML declaration, fresh attribute and variable lists.
   */
  public void initializeTagFileVariables()
  {
    tagFileAttributeVector = new Vector();
    tagFileVariableVector = new Vector();
    omitXmlDecl = true;
  }

  public void setNoWebXml(boolean noWebXml)
  {
    this.noWebXml = noWebXml;
  }

  /**
   * A new number for a generated variable name.
   */
  public int getVarCount()
  {
    return ++varCount;
  }

  public String getJspIdPrefix()
  {
    return "jsp";
  }

  public int getXMLViewJspIdCount()
  {
    return ++xmlViewJspIdCount;
  }

  public void dbgPrint(String s)
  {
    if (parms != null && parms.debugOut != null)
    {
      parms.debugOut.print(s);
      parms.debugOut.flush();
    }
  }

  public void dbgPrintln(String s)
  {
    if (parms != null && parms.debugOut != null)
    {
      parms.debugOut.println(s);
      parms.debugOut.flush();
    }
  }

  public void addIncludeDependency(String fileName, long lastModified)
  {
    dependencies.addInclude(fileName, lastModified);
  }

  public void addBeanDependency(String className)
  {
  }

  /**
   * The value of an attribute of the page directive (which also holds the tag directive of a tag
   * file) or of the last directive of the given name, or null.
   */
  public String getDirectiveAttrValue(String directive, String attr)
  {
    if ("tag".equals(directive))
      directive = "page";
    JspDirective d = (JspDirective) directives.get(directive);
    return d == null ? null : d.getAttribute(attr);
  }

  /**
   * The bean for "this", the page itself, typed by the class the page extends.
   */
  public JspBeanInfo getThisBean()
  {
    if (thisBean == null)
    {
      String ext = getDirectiveAttrValue("page", "extends");
      if (ext == null)
        ext = parms.extend != null ? parms.extend : "oracle.jsp.runtime.OracleJspBase";
      Class c = JspUtils.loadClass(ext, this);
      thisBean = new JspBeanInfo("this", c == null ? Object.class : c);
    }
    return thisBean;
  }

  /**
   * The namespace URI a prefix has at the element being read in a JSP document (or at the one
   * before), or null.
   */
  public String getResolvedNSValue(String prefix)
  {
    Element e = curXmlSrcElem != null ? curXmlSrcElem : prevXmlSrcElem;
    if (e == null || prefix == null)
      return null;
    String p = prefix.equals("#default") ? null : prefix;
    Node n = e;
    while (n != null)
    {
      if (n instanceof Element)
      {
        String attrName = p == null ? "xmlns" : "xmlns:" + p;
        Element el = (Element) n;
        if (el.hasAttribute(attrName))
          return el.getAttribute(attrName);
      }
      n = n.getParentNode();
    }
    return null;
  }

  /**
   * The taglib-uri to taglib-location table of web.xml, read on first use; empty without a
   * web.xml.
   */
  public Hashtable getUriToLocMapping()
  {
    if (uriToLocMapping == null)
    {
      uriToLocMapping = new Hashtable();
      try
      {
        Document doc = XMLUtil.getWebAppDoc(this);
        if (doc != null && !noWebXml)
        {
          Hashtable t = XMLUtil.domDocToTaglibTable(this, doc, parms.webXmlIsPre24);
          if (t != null)
            uriToLocMapping = t;
        }
      }
      catch (Exception e)
      {
        // an unreadable web.xml maps nothing; the taglib lookup reports what it cannot find
        dbgPrintln("web.xml: " + e);
      }
    }
    return uriToLocMapping;
  }

  // =================================================================== compile-time tag reuse

  /**
   * The handler id for a classic tag under compile-time reuse. Tags of the same class and
   * attribute set at the same nesting depth share one handler; a JspIdConsumer always gets its
   * own. A new handler becomes known as a bean, so the tag's attributes find their setters.
   */
  public int getTagHandlerSeqIdUsed(String usageKey, String tagClassName, int depth,
                                    boolean idConsumer)
  {
    String key = usageKey + "#" + depth;
    if (!idConsumer)
    {
      int i = tagUsageKeys.indexOf(key);
      if (i != -1)
        return i;
    }
    tagUsageKeys.add(idConsumer ? null : key);
    tagUsageClasses.add(tagClassName);
    tagUsageUsages.add(usageKey);
    Class c = JspUtils.loadClass(tagClassName, this);
    beans.addBean(JspRTTag.TAG_HANDLER_NAME_CT_REUSE + (tagUsageKeys.size() - 1),
                  c == null ? Object.class : c);
    return tagUsageKeys.size() - 1;
  }

  /**
   * The handler classes of compile-time reuse, by handler id; null when there are none.
   */
  public String[] getTagUsageClassList()
  {
    if (tagUsageClasses.size() == 0)
      return null;
    return (String[]) tagUsageClasses.toArray(new String[tagUsageClasses.size()]);
  }

  /**
   * The usage keys (class and attribute names) of compile-time reuse, by handler id.
   */
  public String[] getTagUsageUsageList()
  {
    if (tagUsageUsages.size() == 0)
      return null;
    return (String[]) tagUsageUsages.toArray(new String[tagUsageUsages.size()]);
  }

  // =================================================================== XML view

  /**
   * The XML view of the page for tag library validators: a jsp:root with the taglib namespaces,
   * holding the page in XML syntax with a jsp:id on each element.
   */
  public PageData getPageData(JspParseTagFile srcRoot)
  {
    final byte[] bytes;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      xvd = f.newDocumentBuilder().newDocument();
      Element rootElem = xvd.createElementNS(JSP_NS, "jsp:root");
      rootElem.setAttribute("xmlns:jsp", JSP_NS);
      rootElem.setAttribute("version", "2.1");
      Enumeration en = jspDirectiveTaglibInfoTable.elements();
      while (en.hasMoreElements())
      {
        JspDirectiveTaglibInfo dtli = (JspDirectiveTaglibInfo) en.nextElement();
        if (dtli.prefix != null && !dtli.prefix.equals("#default") && dtli.getXMLStyleURI() != null)
          rootElem.setAttribute("xmlns:" + dtli.prefix, dtli.getXMLStyleURI());
      }
      JspUtils.setJspIdInXMLView(this, rootElem, srcRoot);
      xvd.appendChild(rootElem);
      srcRoot.addChildrenToXMLView(this, rootElem);

      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      t.transform(new DOMSource(xvd), new StreamResult(bos));
      bytes = bos.toByteArray();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.toString());
    }
    return new PageData()
    {
      public InputStream getInputStream()
      {
        return new ByteArrayInputStream(bytes);
      }
    };
  }

  /**
   * The namespace of a qualified tag name in the XML view.
   */
  String getNamespaceOfTagName(String qName, Element srcElem)
  {
    if (srcElem != null && srcElem.getNamespaceURI() != null)
      return srcElem.getNamespaceURI();
    int colon = qName.indexOf(':');
    String prefix = colon == -1 ? "#default" : qName.substring(0, colon);
    if ("jsp".equals(prefix))
      return JSP_NS;
    JspDirectiveTaglibInfo dtli = (JspDirectiveTaglibInfo) jspDirectiveTaglibInfoTable.get(prefix);
    if (dtli != null && dtli.getXMLStyleURI() != null)
      return dtli.getXMLStyleURI();
    return null;
  }

  // =================================================================== reading a file

  /**
   * Reads a whole source into a String.
   */
  static String readAll(Reader in) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    char[] buf = new char[8192];
    int n;
    while ((n = in.read(buf)) != -1)
      sb.append(buf, 0, n);
    return sb.toString();
  }

  /**
   * Parses the root of a translation unit in standard syntax: the preludes, the page, the codas.
   */
  void parseRoot(JspParseTagFile file, String text, boolean tagFileDirectivesOnly)
    throws JspParseException
  {
    root = file;
    directivesOnly = tagFileDirectivesOnly;
    if (!isTagFile() && !directivesOnly)
      includeAll(file, parms.includePrelude);
    parseSource(file, file.getFileName(), text);
    if (!isTagFile() && !directivesOnly)
      includeAll(file, parms.includeCoda);
  }

  /**
   * Parses the root of a JSP document from its DOM.
   */
  void parseXMLRoot(JspParseTagFile file, Element docElem, boolean tagFileDirectivesOnly)
    throws JspParseException
  {
    root = file;
    directivesOnly = tagFileDirectivesOnly;
    if (!isTagFile() && !directivesOnly)
      includeAll(file, parms.includePrelude);
    String saveFile = position.currentSourceFile;
    position.currentSourceFile = file.getFileName();
    if (isJspElement(docElem, "root"))
    {
      if (!isTagFile())
        omitXmlDecl = true;
      bindNamespaces(docElem);
      parseJspRootAttributes(docElem);
      curXmlSrcElem = docElem; // text right under jsp:root resolves its prefixes there
      parseXMLChildren(file, docElem);
    }
    else
      parseXMLNode(file, docElem);
    position.currentSourceFile = saveFile;
    if (!isTagFile() && !directivesOnly)
      includeAll(file, parms.includeCoda);
  }

  private void includeAll(JspParseTag container, List files) throws JspParseException
  {
    if (files == null)
      return;
    for (int i = 0; i < files.size(); i++)
    {
      String f = (String) files.get(i);
      JspDirective d = new JspDirective();
      d.setAttribute("file", f);
      JspParseTagDirective tag = new JspParseTagDirective(this, "include", d);
      includeFile(tag, f);
      addToContainer(container, tag);
    }
  }

  /**
   * Parses standard syntax text into the container; the position points into the given file.
   */
  private void parseSource(JspParseTag container, String fileName, String text)
    throws JspParseException
  {
    String saveSrc = src;
    int saveIdx = idx;
    JspParsePosition savePos = position;
    src = text;
    idx = 0;
    position = new JspParsePosition(fileName, 1, 1);
    try
    {
      parseContent(container, null);
    }
    finally
    {
      src = saveSrc;
      idx = saveIdx;
      position = savePos;
    }
  }

  // =================================================================== standard syntax

  /**
   * Reads nodes into the container until the end tag endTag (a qualified name) or the end of the
   * text; the end tag is consumed. An end tag that does not match, or a missing one, is an
   * error.
   */
  private void parseContent(JspParseTag container, String endTag) throws JspParseException
  {
    StringBuffer text = new StringBuffer();
    JspParsePosition textPos = null;
    int len = src.length();
    while (idx < len)
    {
      char c = src.charAt(idx);
      if (c == '<')
      {
        if (src.startsWith("<%--", idx))
        {
          flushText(container, text, textPos);
          parseComment(container);
          continue;
        }
        if (src.startsWith("<%", idx))
        {
          flushText(container, text, textPos);
          parseScripting(container);
          continue;
        }
        if (src.startsWith("</", idx))
        {
          String name = readNameAt(idx + 2);
          if (name != null && !directivesOnly && isActionName(name, container))
          {
            flushText(container, text, textPos);
            JspParsePosition etagPos = new JspParsePosition(position);
            advance(2 + name.length());
            skipWhite();
            if (idx >= len || src.charAt(idx) != '>')
            {
              if (throwParseException(new JspParseException(this, getMsg("bad_term"))))
                return;
            }
            else
              advance(1);
            if (name.equals(endTag))
              return;
            JspParsePosition save = position;
            position = etagPos;
            try
            {
              if (throwParseException(new JspParseException(this,
                    endTag == null ? MessageFormat.format(getMsg("extra_etag"), name)
                                   : MessageFormat.format(getMsg("no_end_tag"), endTag))))
                return;
            }
            finally
            {
              position = save;
            }
            continue;
          }
        }
        else
        {
          String name = readNameAt(idx + 1);
          if (name != null && !directivesOnly && isActionName(name, null))
          {
            flushText(container, text, textPos);
            parseElement(container, name);
            continue;
          }
        }
      }
      else if (c == '\\' && idx + 1 < len && (src.charAt(idx + 1) == '$' || src.charAt(idx + 1) == '#'))
      {
        // keep the escape for JspParseTagText, and do not let the escaped start char begin EL
        if (text.length() == 0)
          textPos = new JspParsePosition(position);
        text.append(c).append(src.charAt(idx + 1));
        advance(2);
        continue;
      }
      if (text.length() == 0)
        textPos = new JspParsePosition(position);
      text.append(c);
      advance(1);
    }
    flushText(container, text, textPos);
    if (endTag != null)
    {
      if (throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("no_end_tag"), endTag))))
        return;
    }
  }

  private void flushText(JspParseTag container, StringBuffer text, JspParsePosition textPos)
    throws JspParseException
  {
    if (text.length() == 0)
      return;
    String s = text.toString();
    text.setLength(0);
    if (directivesOnly)
      return;
    if (parms.trimDirectiveWhitespaces && s.trim().length() == 0 && isAfterDirective(container))
      return;
    JspParseTagText t = new JspParseTagText(this, container);
    t.pos = textPos == null ? new JspParsePosition(position) : textPos;
    t.addLine(s);
    JspParsePosition save = position;
    position = t.pos;
    try
    {
      t.parseEL(this);
    }
    finally
    {
      position = save;
    }
    addToContainer(container, t);
  }

  // with trimDirectiveWhitespaces, whitespace after a directive or scripting element is dropped
  private boolean isAfterDirective(JspParseTag container)
  {
    if (container.body == null || container.body.size() == 0)
      return true;
    Object last = container.body.lastElement();
    return last instanceof JspParseTagDirective || last instanceof JspParseTagScriptlet ||
           last instanceof JspParseTagComment;
  }

  private void parseComment(JspParseTag container) throws JspParseException
  {
    JspParsePosition start = new JspParsePosition(position);
    int end = src.indexOf("--%>", idx + 4);
    if (end == -1)
    {
      if (throwParseException(new JspParseException(this, getMsg("bad_eof"))))
        return;
      advance(src.length() - idx);
      return;
    }
    advance(end + 4 - idx);
    if (directivesOnly)
      return;
    JspParseTagComment tag = new JspParseTagComment(this);
    tag.pos = start;
    addToContainer(container, tag);
  }

  /**
   * &lt;%@ directive %&gt;, &lt;%! declaration %&gt;, &lt;%= expression %&gt; or &lt;% scriptlet %&gt;.
   * "%\&gt;" inside the code stands for "%&gt;".
   */
  private void parseScripting(JspParseTag container) throws JspParseException
  {
    JspParsePosition start = new JspParsePosition(position);
    char kind = idx + 2 < src.length() ? src.charAt(idx + 2) : ' ';
    if (kind == '@')
    {
      advance(3);
      parseDirective(container, start);
      return;
    }
    int bodyStart = idx + ((kind == '!' || kind == '=') ? 3 : 2);
    int end = findScriptEnd(bodyStart);
    if (end == -1)
    {
      if (throwParseException(new JspParseException(this, getMsg("bad_eof"))))
        return;
      advance(src.length() - idx);
      return;
    }
    String code = src.substring(bodyStart, end).replace("%\\>", "%>");
    advance(bodyStart - idx);
    JspParsePosition codePos = new JspParsePosition(position);
    advance(end + 2 - idx);
    if (directivesOnly)
      return;
    if (!checkScriptingAllowed(start))
      return;
    JspParseTagScriptlet tag;
    if (kind == '!')
    {
      tag = new JspParseTagDeclaration(this, code);
      addDeclaration(codePos, code);
    }
    else if (kind == '=')
    {
      if (code.trim().length() == 0)
      {
        JspParsePosition save = position;
        position = start;
        try
        {
          if (throwParseException(new JspParseException(this, getMsg("empty_expr"))))
            return;
        }
        finally
        {
          position = save;
        }
      }
      tag = new JspParseTagExpression(this, code);
    }
    else
      tag = new JspParseTagScriptlet(this, code);
    tag.pos = kind == '=' ? start : codePos;
    addToContainer(container, tag);
  }

  // the "%>" that ends a scripting element; "%\>" does not end it
  private int findScriptEnd(int from)
  {
    return src.indexOf("%>", from);
  }

  /**
   * The tag of a jsp:scriptlet, jsp:expression or jsp:declaration element (local is its name)
   * holding code; a declaration is also recorded as made at p.
   */
  private JspParseTagScriptlet newScriptingTag(String local, String code, JspParsePosition p)
  {
    if (local.equals("expression"))
      return new JspParseTagExpression(this, code);
    if (!local.equals("declaration"))
      return new JspParseTagScriptlet(this, code);
    JspParseTagScriptlet tag = new JspParseTagDeclaration(this, code);
    addDeclaration(p, code);
    return tag;
  }

  private void addDeclaration(JspParsePosition p, String code)
  {
    declarations.addElement(new Integer(p.line - 1));
    declarations.addElement(p.currentSourceFile);
    declarations.addElement(code.endsWith("\n") ? code : code + "\n");
  }

  private boolean checkScriptingAllowed(JspParsePosition start) throws JspParseException
  {
    if (parms.scriptingInvalid || scriptlessDepth > 0)
    {
      JspParsePosition save = position;
      position = start;
      try
      {
        if (throwParseException(new JspParseException(this, getMsg("no_scripting"))))
          return false;
      }
      finally
      {
        position = save;
      }
    }
    return true;
  }

  // ------------------------------------------------------------------ directives

  private void parseDirective(JspParseTag container, JspParsePosition start)
    throws JspParseException
  {
    skipWhite();
    String name = readNameAt(idx);
    if (name == null || name.length() == 0)
    {
      if (throwParseException(new JspParseException(this, getMsg("no_direct_name"))))
        return;
      name = "";
    }
    advance(name.length());
    LinkedHashMap attrs = new LinkedHashMap();
    if (!parseAttributes(attrs, true))
      return;
    // the directive ends with %>
    skipWhite();
    if (src.startsWith("%>", idx))
      advance(2);
    else
    {
      if (throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("no_slash"), "<%@ " + name))))
        return;
      int end = src.indexOf("%>", idx);
      advance(end == -1 ? src.length() - idx : end + 2 - idx);
    }
    JspParsePosition save = position;
    position = start;
    try
    {
      JspParseTagDirective tag = handleDirective(container, name, attrs);
      if (tag != null)
        addToContainer(container, tag);
    }
    finally
    {
      position = save;
    }
  }

  /**
   * Acts on a directive: records page and tag attributes, reads an included file into the
   * directive's body, registers a tag library, or records a tag file attribute or variable.
   */
  JspParseTagDirective handleDirective(JspParseTag container, String name, Map attrs)
    throws JspParseException
  {
    JspDirective d = new JspDirective();
    Iterator it = attrs.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry en = (Map.Entry) it.next();
      String value = (String) en.getValue();
      if (value.startsWith("<%=") || (parms.xmlStyleSrc && value.startsWith("%=")))
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("illegal_request_time_value"), name, value))))
          return null;
      }
      d.setAttribute((String) en.getKey(), value);
    }
    JspParseTagDirective tag = new JspParseTagDirective(this, name, d);
    if (directivesOnly && !(name.equals("tag") || name.equals("attribute") ||
                            name.equals("variable") || name.equals("taglib") ||
                            name.equals("include")))
      return null;
    if (name.equals("page"))
    {
      if (isTagFile())
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("page_direct_in_tagfile"), name))))
          return null;
      }
      handlePageDirective(d, false);
    }
    else if (name.equals("tag"))
    {
      if (!isTagFile())
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("tag_direct_in_jsppage"), name))))
          return null;
      }
      handlePageDirective(d, true);
    }
    else if (name.equals("include"))
    {
      String file = d.getAttribute("file");
      if (file == null || file.trim().length() == 0)
      {
        if (throwParseException(new JspParseException(this, getMsg("no_inc_file_attr"))))
          return null;
        return tag;
      }
      includeFile(tag, file.trim());
    }
    else if (name.equals("taglib"))
      handleTaglibDirective(d);
    else if (name.equals("attribute") || name.equals("variable"))
    {
      if (!isTagFile())
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("tag_direct_in_jsppage"), name))))
          return null;
      }
      else if (name.equals("attribute"))
        handleAttributeDirective(d);
      else
        handleVariableDirective(d);
    }
    else
    {
      if (throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("undef_direct"), name))))
        return null;
    }
    directives.put(name.equals("tag") ? "page" : name, mergeInto(name, d));
    return tag;
  }

  private static final String[] PAGE_ATTRS = {
    "language", "extends", "import", "session", "buffer", "autoFlush", "isThreadSafe", "info",
    "errorPage", "isErrorPage", "contentType", "pageEncoding", "isELIgnored",
    "deferredSyntaxAllowedAsLiteral", "trimDirectiveWhitespaces"
  };
  private static final String[] TAG_ATTRS = {
    "display-name", "body-content", "dynamic-attributes", "small-icon", "large-icon",
    "description", "example", "language", "import", "pageEncoding", "isELIgnored",
    "deferredSyntaxAllowedAsLiteral", "trimDirectiveWhitespaces"
  };

  /**
   * Checks the attributes of a page (or tag) directive and applies those that change the parse.
   * An attribute given twice with different values is an error, except import, which adds up.
   */
  private void handlePageDirective(JspDirective d, boolean isTag) throws JspParseException
  {
    JspDirective page = (JspDirective) directives.get("page");
    String[] valid = isTag ? TAG_ATTRS : PAGE_ATTRS;
    Iterator it = d.getAttributes().entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry en = (Map.Entry) it.next();
      String attr = (String) en.getKey();
      String value = (String) en.getValue();
      boolean known = false;
      for (int i = 0; i < valid.length && !known; i++)
        known = valid[i].equals(attr);
      if (!known)
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("bad_attr"), attr))))
          return;
        continue;
      }
      if (page != null && page.hasAttribute(attr) && !attr.equals("import"))
      {
        String old = page.getAttribute(attr);
        if (!old.equals(value) && !parms.forgiveDupDirectiveAttr)
        {
          if (throwParseException(new JspParseException(this,
                MessageFormat.format(getMsg("same_attr_dif_val"), attr))))
            return;
        }
      }
      checkPageAttribute(attr, value, page, d);
    }
  }

  private void checkPageAttribute(String attr, String value, JspDirective page, JspDirective d)
    throws JspParseException
  {
    if (attr.equals("language"))
    {
      if (!value.equals("java"))
        throwParseException(new JspParseException(this, getMsg("bad_lang")));
    }
    else if (attr.equals("buffer"))
    {
      try
      {
        JspUtils.translateBufferSize(value);
      }
      catch (RuntimeException e)
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("bad_buffer_val"), value)));
      }
    }
    else if (attr.equals("autoFlush") || attr.equals("session") || attr.equals("isThreadSafe") ||
             attr.equals("isErrorPage") || attr.equals("trimDirectiveWhitespaces") ||
             attr.equals("deferredSyntaxAllowedAsLiteral") || attr.equals("isELIgnored"))
    {
      if (!JspUtils.isBoolean(value))
      {
        if (attr.equals("isELIgnored"))
          throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("bad_elignored_val"), value)));
        else
          throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("bad_bool_attr"), attr, value)));
        return;
      }
      boolean b = JspUtils.translateBoolean(value, false);
      if (attr.equals("isELIgnored"))
        parms.elIgnored = b;
      else if (attr.equals("deferredSyntaxAllowedAsLiteral"))
        parms.deferredSyntaxAllowedAsLiteral = b;
      else if (attr.equals("trimDirectiveWhitespaces"))
        parms.trimDirectiveWhitespaces = b;
      else if (attr.equals("autoFlush") && !b)
      {
        String buf = d.getAttribute("buffer");
        if (buf == null && page != null)
          buf = page.getAttribute("buffer");
        if (buf != null && buf.trim().equalsIgnoreCase("none"))
          throwParseException(new JspParseException(this, getMsg("bad_aflush_val")));
      }
    }
    else if (attr.equals("errorPage"))
    {
      String self = position.currentSourceFile;
      if (self != null && (value.equals(self) ||
          JspUtils.handlePagePath(parms.pagePath == null ? "/" : parms.pagePath, value).equals(self)))
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("self_ref_error_page"), value)));
    }
    else if (attr.equals("pageEncoding"))
    {
      if (root != null)
        root.pageEncoding = value;
      checkEncoding(value, false);
    }
    else if (attr.equals("contentType"))
    {
      String enc = JspUtils.extractEncoding(value);
      boolean hasPageEncoding = d.hasAttribute("pageEncoding") ||
                                (page != null && page.hasAttribute("pageEncoding"));
      if (enc != null && !hasPageEncoding)
        checkEncoding(enc, true);
    }
  }

  /**
   * A page in standard syntax must have been read in the encoding it declares; otherwise it is
   * read again in that encoding (JspEncodingException). JSP documents declare theirs in the XML
   * prolog, and there pageEncoding may not contradict it.
   */
  private void checkEncoding(String declared, boolean fromContentType) throws JspParseException
  {
    if (declared == null || declared.trim().length() == 0)
      return;
    declared = declared.trim();
    if (parms.xmlStyleSrc)
    {
      if (root != null && root.xmlEncoding != null && !fromContentType &&
          !sameEncoding(root.xmlEncoding, declared))
        throwParseException(new JspParseException(this, getMsg("xml_page_encoding_mismatch")));
      return;
    }
    if (root == null || position.currentSourceFile == null ||
        !position.currentSourceFile.equals(root.getFileName()))
      return; // an included file uses the encoding of the page
    if (root.BOMEncoding != null)
    {
      if (!sameEncoding(root.BOMEncoding, declared))
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("BOM_page_encoding_mismatch"), declared, root.BOMEncoding)));
      return;
    }
    if (root.configEncoding != null && !fromContentType &&
        !sameEncoding(root.configEncoding, declared))
    {
      throwParseException(new JspParseException(this, getMsg("config_page_encoding_mismatch")));
      return;
    }
    String used = parms.encoding != null ? parms.encoding : Charset.defaultCharset().name();
    if (!sameEncoding(used, declared))
      throw new JspEncodingException(this, used, declared, fromContentType);
  }

  private static boolean sameEncoding(String a, String b)
  {
    if (a.equalsIgnoreCase(b))
      return true;
    try
    {
      return Charset.forName(a).equals(Charset.forName(b));
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  /**
   * Page and tag directive attributes are kept together under "page"; import values add up.
   */
  private JspDirective mergeInto(String name, JspDirective d)
  {
    if (!name.equals("page") && !name.equals("tag"))
      return d;
    JspDirective page = (JspDirective) directives.get("page");
    if (page == null)
      return d;
    Iterator it = d.getAttributes().entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry en = (Map.Entry) it.next();
      String attr = (String) en.getKey();
      String value = (String) en.getValue();
      if (attr.equals("import") && page.hasAttribute("import"))
        page.setAttribute("import", page.getAttribute("import") + "," + value);
      else if (!page.hasAttribute(attr))
        page.setAttribute(attr, value);
    }
    return page;
  }

  /**
   * Reads an included file (relative to the including file, or from the application root when it
   * starts with "/") into the directive's body and records it as a dependency.
   */
  private void includeFile(JspParseTagDirective tag, String file) throws JspParseException
  {
    String cur = position.currentSourceFile;
    String base = "/";
    if (cur != null && cur.lastIndexOf('/') != -1)
      base = cur.substring(0, cur.lastIndexOf('/') + 1);
    else if (parms.pagePath != null)
      base = parms.pagePath;
    String path = file.startsWith("/") ? file
                  : JspUtils.handlePagePath(base.startsWith("/") ? base : "/" + base, file);
    if (parms.resourceProvider == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("cannot_include"), path)));
      return;
    }
    InputStream in = null;
    try
    {
      in = XMLUtil.getFromStream(this, path);
      addIncludeDependency(path, XMLUtil.getLastModified(this, path));
      if (parms.xmlStyleSrc || JspUtils.determineIsIncludedPageXML(this, path))
      {
        Document doc = XMLUtil.getDocument(in, 0, null, null, true, true, false);
        String saveFile = position.currentSourceFile;
        JspParsePosition savePos = position;
        position = new JspParsePosition(path, 1, 1);
        boolean saveXml = parms.xmlStyleSrc;
        parms.xmlStyleSrc = true;
        try
        {
          Element de = doc.getDocumentElement();
          if (isJspElement(de, "root"))
          {
            parseJspRootAttributes(de);
            parseXMLChildren(tag, de);
          }
          else
            parseXMLNode(tag, de);
        }
        finally
        {
          parms.xmlStyleSrc = saveXml;
          position = savePos;
          position.currentSourceFile = saveFile;
        }
      }
      else
      {
        Reader r = parms.encoding == null ? new InputStreamReader(in)
                                          : new InputStreamReader(in, parms.encoding);
        String text = readAll(new BufferedReader(r));
        parseSource(tag, path, text);
      }
    }
    catch (FileNotFoundException e)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("no_includef"), path)));
    }
    catch (JspParseException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("include_unresolved"), path), e));
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          // the file was read; a failing close changes nothing
        }
      }
    }
  }

  /**
   * Binds a prefix to a tag library found by uri (through the web.xml mapping, the cached
   * libraries or the TLD at that location) or by tag directory.
   */
  private void handleTaglibDirective(JspDirective d) throws JspParseException
  {
    String prefix = d.getAttribute("prefix");
    String uri = d.getAttribute("uri");
    String tagdir = d.getAttribute("tagdir");
    if (prefix == null || prefix.trim().length() == 0)
    {
      throwParseException(new JspParseException(this, getMsg("bad_prefix_val")));
      return;
    }
    prefix = prefix.trim();
    if (uri != null && tagdir != null)
    {
      throwParseException(new JspParseException(this, getMsg("both_uri_taglib_present")));
      return;
    }
    if (uri == null && tagdir == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("need_attr"), "uri")));
      return;
    }
    if (prefix.equals("jsp") || prefix.equals("jspx") || prefix.equals("java") ||
        prefix.equals("javax") || prefix.equals("servlet") || prefix.equals("sun") ||
        prefix.equals("sunw"))
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("reserved_prefix_jsp"), prefix)));
      return;
    }
    JspDirectiveTaglibInfo old = (JspDirectiveTaglibInfo) jspDirectiveTaglibInfoTable.get(prefix);
    if (old != null)
    {
      boolean same = uri != null ? uri.equals(old.uri) : tagdir.equals(old.getTagDir());
      if (!same)
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("seen_prefix"), prefix)));
      return;
    }
    OracleTagLibraryInfo tlib = loadTagLibrary(prefix, uri, tagdir);
    JspDirectiveTaglibInfo dtli = new JspDirectiveTaglibInfo(prefix, uri, tagdir, tlib, position);
    jspDirectiveTaglibInfoTable.put(prefix, dtli);
  }

  private OracleTagLibraryInfo loadTagLibrary(String prefix, String uri, String tagdir)
    throws JspParseException
  {
    if (tagdir != null)
    {
      tagdir = tagdir.trim();
      if (!tagdir.startsWith("/WEB-INF/tags"))
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("bad_tagdir"), tagdir)));
        return null;
      }
      return XMLUtil.buildImplicitTagFileTLDs(prefix, tagdir, this);
    }
    uri = uri.trim();
    String loc = (String) getUriToLocMapping().get(uri);
    if (loc == null)
    {
      loc = uri;
      if (!loc.startsWith("/") && loc.indexOf(':') == -1)
      {
        // a relative path is relative to the page
        String cur = position.currentSourceFile;
        String base = cur != null && cur.lastIndexOf('/') != -1
                        ? cur.substring(0, cur.lastIndexOf('/') + 1) : "/";
        loc = JspUtils.handlePagePath(base, loc);
      }
    }
    OracleTagLibraryInfo tlib = XMLUtil.getTagLib(prefix, uri, loc, this, uri);
    if (tlib == null && !JspUtils.allowNonTaglibNamespace(this, uri))
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("cannot_create_taglib"), uri)));
    return tlib;
  }

  /**
   * The attribute directive of a tag file becomes a TagAttributeInfo.
   */
  private void handleAttributeDirective(JspDirective d) throws JspParseException
  {
    String name = d.getAttribute("name");
    if (name == null || name.trim().length() == 0)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("need_attr"), "name")));
      return;
    }
    name = name.trim();
    if (nameExists(name))
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("tagfile_attrVar_nameexists"), name)));
      return;
    }
    boolean required = JspUtils.translateBoolean(d.getAttribute("required"), false);
    boolean fragment = JspUtils.translateBoolean(d.getAttribute("fragment"), false);
    String type = d.getAttribute("type");
    String rtexpr = d.getAttribute("rtexprvalue");
    boolean deferredValue = JspUtils.translateBoolean(d.getAttribute("deferredValue"), false);
    boolean deferredMethod = JspUtils.translateBoolean(d.getAttribute("deferredMethod"), false);
    String deferredValueType = d.getAttribute("deferredValueType");
    String methodSignature = d.getAttribute("deferredMethodSignature");
    if (fragment)
    {
      if (type != null)
      {
        throwParseException(new JspParseException(this, getMsg("fragment_with_typevalue")));
        return;
      }
      if (rtexpr != null)
      {
        throwParseException(new JspParseException(this, getMsg("fragment_with_rtexprvalue")));
        return;
      }
      type = "javax.servlet.jsp.tagext.JspFragment";
    }
    if (deferredValueType != null && !deferredValue)
    {
      if (d.hasAttribute("deferredValue"))
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("deferredValueType_without_deferredValue"), name)));
        return;
      }
      deferredValue = true;
    }
    if (methodSignature != null && !deferredMethod)
    {
      if (d.hasAttribute("deferredMethod"))
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("deferredMethodSignature_without_deferredMethod"), name)));
        return;
      }
      deferredMethod = true;
    }
    if (deferredValue && deferredMethod)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("deferredValue_or_deferredMethod"), name)));
      return;
    }
    if ((deferredValue || deferredMethod) && type != null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("type_with_deferredSyntax"), name)));
      return;
    }
    if (type == null)
      type = deferredValue ? "javax.el.ValueExpression"
             : deferredMethod ? "javax.el.MethodExpression" : "java.lang.String";
    if (type.indexOf('.') == -1 && JspUtils.getBaseTypeClass(type, false) != null &&
        JspUtils.getBaseTypeClass(type, false).isPrimitive())
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("primitive_tag_file_attribute_type"), type, name)));
      return;
    }
    boolean canBeRT = fragment || JspUtils.translateBoolean(rtexpr, true);
    if (deferredValue && deferredValueType == null)
      deferredValueType = "java.lang.Object";
    if (deferredMethod && methodSignature == null)
      methodSignature = "void method()";
    TagAttributeInfo info = new TagAttributeInfo(name, required, type, canBeRT, fragment,
                                                 d.getAttribute("description"), deferredValue,
                                                 deferredMethod, deferredValueType,
                                                 methodSignature);
    tagFileAttributeVector.addElement(info);
  }

  /**
   * The variable directive of a tag file becomes a TagVariableInfo. With name-from-attribute
   * the alias is the name the tag file uses.
   */
  private void handleVariableDirective(JspDirective d) throws JspParseException
  {
    String nameGiven = d.getAttribute("name-given");
    String nameFromAttr = d.getAttribute("name-from-attribute");
    String alias = d.getAttribute("alias");
    if (nameGiven != null && nameFromAttr != null)
    {
      throwParseException(new JspParseException(this, getMsg("cannot_specify_both_name")));
      return;
    }
    if (nameGiven == null && nameFromAttr == null)
    {
      throwParseException(new JspParseException(this, getMsg("specify_atleast_one_name")));
      return;
    }
    if ((alias == null) != (nameFromAttr == null))
    {
      throwParseException(new JspParseException(this, getMsg("specify_alias_with_nameFromAttribute")));
      return;
    }
    String varName = nameGiven != null ? nameGiven : alias;
    if (nameExists(varName))
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("tagfile_attrVar_nameexists"), varName)));
      return;
    }
    if (nameFromAttr != null)
    {
      TagAttributeInfo attr = findTagFileAttribute(nameFromAttr);
      if (attr == null)
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("tagfile_attr_name_not_exists"), nameFromAttr)));
        return;
      }
      if (!attr.isRequired() || !"java.lang.String".equals(attr.getTypeName()) || attr.canBeRequestTime())
      {
        if (!attr.isRequired())
        {
          throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("tagfile_attrVar_notrequired"), nameFromAttr)));
          return;
        }
      }
      for (int i = 0; i < tagFileVariableVector.size(); i++)
      {
        TagVariableInfo v = (TagVariableInfo) tagFileVariableVector.elementAt(i);
        if (nameFromAttr.equals(v.getNameFromAttribute()))
        {
          throwParseException(new JspParseException(this, getMsg("duplicate_name_from_attribute")));
          return;
        }
      }
    }
    String className = d.getAttribute("variable-class");
    if (className == null)
      className = "java.lang.String";
    boolean declare = JspUtils.translateBoolean(d.getAttribute("declare"), true);
    String scopeStr = d.getAttribute("scope");
    int scope = VariableInfo.NESTED;
    if (scopeStr != null)
    {
      scopeStr = scopeStr.trim();
      if (scopeStr.equals("AT_BEGIN"))
        scope = VariableInfo.AT_BEGIN;
      else if (scopeStr.equals("AT_END"))
        scope = VariableInfo.AT_END;
      else if (!scopeStr.equals("NESTED"))
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("invalid_tag_variable_scope"), scopeStr)));
        return;
      }
    }
    TagVariableInfo info = new TagVariableInfo(varName, nameFromAttr, className, declare, scope);
    tagFileVariableVector.addElement(info);
  }

  private TagAttributeInfo findTagFileAttribute(String name)
  {
    for (int i = 0; i < tagFileAttributeVector.size(); i++)
    {
      TagAttributeInfo a = (TagAttributeInfo) tagFileAttributeVector.elementAt(i);
      if (a.getName().equals(name))
        return a;
    }
    return null;
  }

  private boolean nameExists(String name)
  {
    if (findTagFileAttribute(name) != null)
      return true;
    for (int i = 0; i < tagFileVariableVector.size(); i++)
    {
      TagVariableInfo v = (TagVariableInfo) tagFileVariableVector.elementAt(i);
      if (name.equals(v.getNameGiven()))
        return true;
    }
    return false;
  }

  // ------------------------------------------------------------------ attributes

  /**
   * Reads name="value" pairs (either quote) up to "%&gt;", "/&gt;" or "&gt;", which is left
   * unread. In the values \" \' \\ %\&gt; and &lt;\% stand for the chars they escape (backslashes
   * before $ or # are left for the EL handling). Returns false when the caller should stop.
   */
  private boolean parseAttributes(Map attrs, boolean inDirective) throws JspParseException
  {
    int len = src.length();
    while (true)
    {
      skipWhite();
      if (idx >= len)
      {
        return !throwParseException(new JspParseException(this, getMsg("bad_eof_in_tag")));
      }
      char c = src.charAt(idx);
      if (c == '>' || src.startsWith("/>", idx) || src.startsWith("%>", idx))
        return true;
      String name = readAttrNameAt(idx);
      if (name == null || name.length() == 0)
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("bad_attr_list"), String.valueOf(c)))))
          return false;
        advance(1);
        continue;
      }
      advance(name.length());
      skipWhite();
      if (idx >= len || src.charAt(idx) != '=')
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg("no_attr_value"), name))))
          return false;
        continue;
      }
      advance(1);
      skipWhite();
      if (idx >= len || (src.charAt(idx) != '"' && src.charAt(idx) != '\''))
      {
        if (throwParseException(new JspParseException(this,
              getMsg("no_quoted_val") + (idx < len ? String.valueOf(src.charAt(idx)) : ""))))
          return false;
        continue;
      }
      char quote = src.charAt(idx);
      advance(1);
      StringBuffer value = new StringBuffer();
      boolean rtExpr = src.startsWith("<%=", idx);
      while (idx < len)
      {
        char v = src.charAt(idx);
        if (rtExpr && src.startsWith("%>", idx))
        {
          value.append("%>");
          advance(2);
          rtExpr = false;
          continue;
        }
        if (!rtExpr && v == quote)
          break;
        if (v == '\\' && idx + 1 < len)
        {
          int end = idx + 1;
          while (end < len && src.charAt(end) == '\\')
            end++;
          if (end < len && (src.charAt(end) == '$' || src.charAt(end) == '#'))
          {
            value.append(src.substring(idx, end));
            advance(end - idx);
            continue;
          }
          char n = src.charAt(idx + 1);
          if (n == '"' || n == '\'' || n == '\\')
          {
            value.append(n);
            advance(2);
            continue;
          }
        }
        if (src.startsWith("%\\>", idx))
        {
          value.append("%>");
          advance(3);
          continue;
        }
        if (src.startsWith("<\\%", idx))
        {
          value.append("<%");
          advance(3);
          continue;
        }
        value.append(v);
        advance(1);
      }
      if (idx >= len)
      {
        return !throwParseException(new JspParseException(this, getMsg("bad_eof_in_tag")));
      }
      advance(1); // closing quote
      if (attrs.containsKey(name))
      {
        if (throwParseException(new JspParseException(this,
              MessageFormat.format(getMsg(inDirective ? "duplicate_attr" : "same_attr"), name))))
          return false;
        continue;
      }
      attrs.put(name, value.toString());
    }
  }

  // ------------------------------------------------------------------ actions and custom tags

  /**
   * Whether a qualified name is that of an action or custom tag: a jsp: name, a name of the JML
   * tag prefix or a tag of a bound taglib prefix. Other names are template text.
   */
  private boolean isActionName(String name, JspParseTag container)
  {
    int colon = name.indexOf(':');
    if (colon <= 0 || colon == name.length() - 1)
      return false;
    String prefix = name.substring(0, colon);
    if (prefix.equals("jsp"))
      return true;
    if (jspDirectiveTaglibInfoTable.get(prefix) != null)
      return true;
    return prefix.equals(JML_PREFIX) && Registry.alternateSyntax;
  }

  /**
   * The prefix of the JML tags when the registry asks for their alternate syntax.
   */
  private static final String JML_PREFIX = "jml";

  /**
   * The tag handler classes of the registry OpenJspRegisterLib, by tag name.
   */
  private static class Registry
  {
    static final HashMap classes = new HashMap();
    static final boolean alternateSyntax;
    static
    {
      OpenJspTagLib lib = new OpenJspRegisterLib();
      String[] names = lib.getTagNames();
      Class[] list = lib.getClassList();
      for (int i = 0; i < names.length && i < list.length; i++)
        classes.put(names[i], list[i]);
      alternateSyntax = lib.registerAlternateSyntax();
    }
  }

  private void parseElement(JspParseTag container, String qName) throws JspParseException
  {
    JspParsePosition start = new JspParsePosition(position);
    advance(1 + qName.length());
    LinkedHashMap attrs = new LinkedHashMap();
    if (!parseAttributes(attrs, false))
      return;
    boolean empty = false;
    if (src.startsWith("/>", idx))
    {
      empty = true;
      advance(2);
    }
    else if (idx < src.length() && src.charAt(idx) == '>')
      advance(1);
    else
    {
      if (throwParseException(new JspParseException(this, getMsg("missing_rtAngle"))))
        return;
    }
    JspParsePosition afterStart = position;
    position = start;
    int colon = qName.indexOf(':');
    String prefix = qName.substring(0, colon);
    String local = qName.substring(colon + 1);
    try
    {
      if (prefix.equals("jsp") && handleJspSyntaxElement(container, local, attrs, empty, afterStart))
        return;
      OpenJspTagHandler handler = createHandler(container, prefix, local, qName);
      if (handler == null)
      {
        if (!empty)
        {
          position = afterStart;
          skipToEndTag(qName);
        }
        return;
      }
      handler.pos = new JspParsePosition(start);
      handler.setSourceForm(qName, attrs);
      handler.parent = container;
      Iterator it = attrs.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry en = (Map.Entry) it.next();
        handler.setAttribute(this, (String) en.getKey(), (String) en.getValue());
      }
      if (empty)
      {
        finishElement(container, handler);
        return;
      }
      position = afterStart;
      if (handler.bodyIsText)
      {
        int end = src.indexOf("</" + qName, idx);
        if (end == -1)
        {
          if (throwParseException(new JspParseException(this,
                MessageFormat.format(getMsg("no_end_tag"), qName))))
            return;
          end = src.length();
        }
        String bodyText = src.substring(idx, end);
        advance(end - idx);
        int gt = src.indexOf('>', idx);
        advance(gt == -1 ? src.length() - idx : gt + 1 - idx);
        if (bodyText.length() > 0)
          textBody(handler, bodyText);
      }
      else
        parseHandlerBody(handler, qName, null);
      JspParsePosition endPos = position;
      position = start;
      try
      {
        finishElement(container, handler);
      }
      finally
      {
        position = endPos;
      }
    }
    finally
    {
      if (position == start)
        position = afterStart;
    }
  }

  /**
   * Hands the raw text body to a handler whose bodyIsText is set, unless the handler allows no
   * body (print with an eval attribute, for example).
   */
  private void textBody(OpenJspTagHandler handler, String text) throws JspParseException
  {
    if (handler.allowsBody())
      handler.validateTextBody(this, text);
    else
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("no_slash"), handler.getTagName())));
  }

  /**
   * Parses the body of handler up to its end tag qName or, in a JSP document, from the children
   * of its element e, with the handler counted in the scriptless and fragment depths.
   */
  private void parseHandlerBody(OpenJspTagHandler handler, String qName, Element e)
    throws JspParseException
  {
    boolean scriptless = handler.scriptingDisallowed;
    boolean fragment = isFragmentBody(handler);
    if (scriptless)
      scriptlessDepth++;
    if (fragment)
      fragmentDepth++;
    try
    {
      if (e == null)
        parseContent(handler, qName);
      else
        parseXMLChildren(handler, e);
    }
    finally
    {
      if (scriptless)
        scriptlessDepth--;
      if (fragment)
        fragmentDepth--;
    }
  }

  // body of a simple tag or a fragment attribute runs as a JspFragment
  private boolean isFragmentBody(OpenJspTagHandler handler)
  {
    if (handler instanceof JspRTTag)
      return ((JspRTTag) handler).isSimpleTag();
    return handler instanceof OpenJspTagAttribute || handler instanceof OpenJspTagBody;
  }

  /**
   * The end of an element: its attributes are validated (if no child did it first), the objects
   * it declares become known, its parse is validated, and it joins its parent.
   */
  private void finishElement(JspParseTag container, OpenJspTagHandler handler)
    throws JspParseException
  {
    handler.validateAttributes(this);
    registerDefinedObjects(handler.getDefinedObjects());
    handler.validateTagParse(this);
    registerDefinedObjects(handler.getDefinedAfterObjects());
    if (handler instanceof JspRTTag && !((JspRTTag) handler).isSimpleTag() && fragmentDepth > 0 &&
        parms.compileTimeTagReuse)
      classicTagsInFragmentClass = true;
    addToContainer(container, handler);
  }

  private void registerDefinedObjects(OpenJspDefineItem[] items)
  {
    if (items == null)
      return;
    for (int i = 0; i < items.length; i++)
    {
      if (items[i] == null || items[i].getName() == null)
        continue;
      Class c = items[i].getType() == null ? null : JspUtils.loadClass(items[i].getType(), this);
      beans.addBean(items[i].getName(), c == null ? Object.class : c);
    }
  }

  /**
   * Elements of the jsp prefix that are not tag handlers: jsp:text, the XML forms of scripting
   * elements and directives, jsp:root and jsp:output. Returns false for the others. The body and
   * end tag are passed over from afterStart, the position after the start tag.
   */
  private boolean handleJspSyntaxElement(JspParseTag container, String local, Map attrs,
                                         boolean empty, JspParsePosition afterStart)
    throws JspParseException
  {
    if (local.equals("root"))
    {
      if (parms.isXML == null && !isTagFile() && root != null && !root.hasBody())
        throw new JspXMLSrcException(this,
          MessageFormat.format(getMsg("jsp_root_in_non_xml"), position.currentSourceFile));
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("jsp_root_in_non_xml_1"), "<jsp:root>")));
      return true;
    }
    String code = null;
    if (local.equals("text") || local.equals("scriptlet") || local.equals("expression") ||
        local.equals("declaration") || local.startsWith("directive.") || local.equals("output"))
    {
      if (!empty)
      {
        int end = src.indexOf("</jsp:" + local, idx);
        if (end == -1)
        {
          throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("no_end_tag"), "jsp:" + local)));
          return true;
        }
        JspParsePosition bodyPos = position;
        code = src.substring(idx, end);
        position = afterStart;
        skipToEndTag("jsp:" + local);
        position = bodyPos;
      }
    }
    else
      return false;
    JspParsePosition start = new JspParsePosition(position);
    if (local.equals("text"))
    {
      if (code != null && code.length() > 0)
      {
        JspParseTagText t = new JspParseTagText(this, container);
        t.addLine(code);
        t.parseEL(this);
        addToContainer(container, t);
      }
    }
    else if (local.equals("scriptlet") || local.equals("expression") || local.equals("declaration"))
    {
      if (checkScriptingAllowed(start) && code != null)
        addToContainer(container, newScriptingTag(local, code, start));
    }
    else if (local.startsWith("directive."))
    {
      JspParseTagDirective tag = handleDirective(container, local.substring(10), attrs);
      if (tag != null)
        addToContainer(container, tag);
    }
    else
      handleJspOutput(attrs);
    return true;
  }

  /**
   * Creates the handler of an action or custom tag; null (after reporting) when there is none.
   */
  private OpenJspTagHandler createHandler(JspParseTag container, String prefix, String local,
                                          String qName) throws JspParseException
  {
    Class cls = null;
    // a sub-tag of the enclosing tag
    if (container instanceof OpenJspTagHandler)
    {
      String[] sub = ((OpenJspTagHandler) container).getSubTags();
      for (int i = 0; sub != null && i + 1 < sub.length; i += 2)
        if (sub[i].equals(":" + local))
          cls = loadHandlerClass(sub[i + 1]);
      // the enclosing tag's attributes are complete once a child other than jsp:attribute
      // starts, and the child's attributes may use what it declares (the bean of a useBean for a
      // setProperty without name, the variable of a forEach in a bean expression)
      if (!local.equals("attribute"))
      {
        ((OpenJspTagHandler) container).validateAttributes(this);
        registerDefinedObjects(((OpenJspTagHandler) container).getDefinedObjects());
      }
    }
    JspDirectiveTaglibInfo dtli = prefix.equals("jsp") ? null
                                    : (JspDirectiveTaglibInfo) jspDirectiveTaglibInfoTable.get(prefix);
    if (cls == null && dtli != null)
      return createCustomTag(container, dtli, prefix, local, qName);
    if (cls == null && local.equals("attribute") && prefix.equals("jsp"))
      cls = OpenJspTagAttribute.class;
    if (cls == null && local.equals("body") && prefix.equals("jsp"))
      cls = OpenJspTagBody.class;
    if (cls == null && prefix.equals("jsp") && (local.equals("invoke") || local.equals("doBody")))
    {
      if (!isTagFile())
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("tagfile_tag_in_jsppage"), qName)));
        return null;
      }
      cls = local.equals("invoke") ? OpenJspTagInvoke.class : OpenJspTagDoBody.class;
    }
    if (cls == null)
      cls = (Class) Registry.classes.get(local);
    if (cls == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("bad_tag"), qName)));
      return null;
    }
    OpenJspTagHandler handler;
    try
    {
      handler = (OpenJspTagHandler) cls.newInstance();
    }
    catch (InstantiationException e)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("no_tag_parser"), qName)));
      return null;
    }
    catch (IllegalAccessException e)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("bad_tagp_access"), qName)));
      return null;
    }
    catch (ClassCastException e)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("bad_reg_tagh"), cls.getName())));
      return null;
    }
    if (!checkValidInBody(container, qName, cls, handler))
      return null;
    if ((handler instanceof OpenJspTagAttribute || handler instanceof OpenJspTagBody) &&
        !(container instanceof OpenJspTagHandler))
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("bad_jspattribute_jspbody"), qName)));
      return null;
    }
    return handler;
  }

  private Class loadHandlerClass(String name) throws JspParseException
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("no_tag_class"), name, name)));
      return null;
    }
  }

  private boolean checkValidInBody(JspParseTag container, String qName, Class cls,
                                   JspParseTag tag) throws JspParseException
  {
    if (container instanceof OpenJspTagHandler)
    {
      OpenJspTagHandler p = (OpenJspTagHandler) container;
      if (!p.isTagValidInBody(this, qName, cls, tag))
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("tag_in_tag"), qName, p.getTagName())));
        return false;
      }
    }
    return true;
  }

  /**
   * A tag of a tag library: a tag handler of its TLD or a tag file.
   */
  private OpenJspTagHandler createCustomTag(JspParseTag container, JspDirectiveTaglibInfo dtli,
                                            String prefix, String local, String qName)
    throws JspParseException
  {
    OracleTagLibraryInfo tlib = dtli.rtTagLibObj;
    if (tlib == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("prefix_lookup_failure"), prefix)));
      return null;
    }
    JspRTTag tag = null;
    TagInfo ti = tlib.getTag(local);
    if (ti != null)
      tag = new JspRTTag(ti, this, prefix, false);
    else
    {
      TagFileInfo tfi = tlib.getTagFile(local);
      if (tfi == null)
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("bad_tag"), qName)));
        return null;
      }
      if (tfi instanceof OracleTagFileInfo && ((OracleTagFileInfo) tfi).getInvalid())
      {
        throwParseException(new JspParseException(this, getMsg("error_parsing_custom_tag") + qName
          + " " + ((OracleTagFileInfo) tfi).getErrMsg()));
        return null;
      }
      // the page is translated again when the tag file changes
      if (tlib.getJarName() == null)
      {
        try
        {
          addIncludeDependency(tfi.getPath(), XMLUtil.getLastModified(this, tfi.getPath()));
        }
        catch (IOException e)
        {
          // not checkable: the tag file's own translation reports what is missing
        }
      }
      TagInfo fti = tfi.getTagInfo();
      if (fti == null)
        fti = XMLUtil.parseTagFile(this, tfi.getPath(), local, tlib, tlib.getJarName());
      if (fti == null)
      {
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("bad_tagfileinfo"), qName)));
        return null;
      }
      tag = new JspRTTag(fti, this, true, tfi.getPath(), prefix);
    }
    if (!checkValidInBody(container, qName, tag.getClass(), tag))
      return null;
    return tag;
  }

  // skips the body of an element that could not be handled
  private void skipToEndTag(String qName)
  {
    int end = src.indexOf("</" + qName, idx);
    if (end == -1)
    {
      advance(src.length() - idx);
      return;
    }
    int gt = src.indexOf('>', end);
    advance((gt == -1 ? src.length() : gt + 1) - idx);
  }

  private void handleJspOutput(Map attrs) throws JspParseException
  {
    String omit = (String) attrs.get("omit-xml-declaration");
    if (omit != null)
    {
      String o = omit.trim();
      if (o.equalsIgnoreCase("true") || o.equalsIgnoreCase("yes"))
        omitXmlDecl = true;
      else if (o.equalsIgnoreCase("false") || o.equalsIgnoreCase("no"))
        omitXmlDecl = false;
      else
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("invalid_omit_decl_value"), omit)));
    }
    String rootElem = (String) attrs.get("doctype-root-element");
    String sys = (String) attrs.get("doctype-system");
    String pub = (String) attrs.get("doctype-public");
    if (rootElem != null && sys == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("doctype_attr_missing"), "doctype-root-element", "doctype-system")));
      return;
    }
    if (sys != null && rootElem == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("doctype_attr_missing"), "doctype-system", "doctype-root-element")));
      return;
    }
    if (pub != null && sys == null)
    {
      throwParseException(new JspParseException(this,
        MessageFormat.format(getMsg("doctype_attr_missing"), "doctype-public", "doctype-system")));
      return;
    }
    doctypeRootElem = rootElem;
    doctypeSystem = sys;
    doctypePublic = pub;
  }

  /**
   * Adds a finished node to the container, through the container's handler when it is a tag.
   */
  private void addToContainer(JspParseTag container, JspParseTag tag) throws JspParseException
  {
    tag.parent = container;
    if (container instanceof OpenJspTagHandler)
    {
      OpenJspTagHandler h = (OpenJspTagHandler) container;
      if (!(tag instanceof OpenJspTagAttribute) && !(tag instanceof JspParseTagComment) &&
          !JspUtils.isTagWhitespace(tag))
      {
        // children other than jsp:attribute need the tag's attributes and variables in place
        h.validateAttributes(this);
        registerDefinedObjects(h.getDefinedObjects());
      }
      if (hasJspBody(h) && tag instanceof JspParseTagText)
      {
        if (JspUtils.isTagWhitespace(tag))
          return;
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("bad_tag_after_jspbody"), "<jsp:body>")));
        return;
      }
      if (hasJspAttribute(h) && JspUtils.isTagWhitespace(tag))
        return;
      h.addTagToBody(this, tag);
    }
    else
      container.addChild(tag);
  }

  private static boolean hasJspBody(OpenJspTagHandler h)
  {
    for (int i = 0; h.body != null && i < h.body.size(); i++)
      if (h.body.elementAt(i) instanceof OpenJspTagBody)
        return true;
    return false;
  }

  private static boolean hasJspAttribute(OpenJspTagHandler h)
  {
    if (h instanceof OpenJspTagAttribute)
      return false;
    for (int i = 0; h.body != null && i < h.body.size(); i++)
      if (h.body.elementAt(i) instanceof OpenJspTagAttribute ||
          h.body.elementAt(i) instanceof OpenJspTagBody)
        return true;
    return false;
  }

  // ------------------------------------------------------------------ scanning

  private void advance(int n)
  {
    int end = Math.min(idx + n, src.length());
    for (; idx < end; idx++)
    {
      char c = src.charAt(idx);
      if (c == '\n')
      {
        position.line++;
        position.col = 1;
      }
      else if (c == '\r')
      {
        if (idx + 1 >= src.length() || src.charAt(idx + 1) != '\n')
        {
          position.line++;
          position.col = 1;
        }
      }
      else
        position.col++;
    }
  }

  private void skipWhite()
  {
    while (idx < src.length() && Character.isWhitespace(src.charAt(idx)))
      advance(1);
  }

  // a tag name (letters, digits, '_', '-', '.', ':') starting at i, or null
  private String readNameAt(int i)
  {
    int j = i;
    while (j < src.length())
    {
      char c = src.charAt(j);
      if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':')
        j++;
      else
        break;
    }
    if (j == i || !Character.isLetter(src.charAt(i)) && src.charAt(i) != '_')
      return null;
    return src.substring(i, j);
  }

  private String readAttrNameAt(int i)
  {
    int j = i;
    while (j < src.length())
    {
      char c = src.charAt(j);
      if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/' || c == '"' || c == '\'' ||
          c == '%')
        break;
      j++;
    }
    return j == i ? null : src.substring(i, j);
  }

  // =================================================================== JSP documents

  private static boolean isJspElement(Element e, String local)
  {
    String ns = e.getNamespaceURI();
    String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
    if (ns == null)
      return e.getTagName().equals("jsp:" + local);
    return JSP_NS.equals(ns) && name.equals(local);
  }

  /**
   * The attributes of jsp:root: the version and the namespaces, which bind tag libraries.
   */
  private void parseJspRootAttributes(Element rootElem) throws JspParseException
  {
    NamedNodeMap map = rootElem.getAttributes();
    for (int i = 0; i < map.getLength(); i++)
    {
      Attr a = (Attr) map.item(i);
      String name = a.getName();
      if (name.equals("version"))
      {
        String v = a.getValue().trim();
        if (!v.equals("1.2") && !v.equals("2.0") && !v.equals("2.1"))
          throwParseException(new JspParseException(this,
            MessageFormat.format(getMsg("invalid_jsp_version"), v)));
      }
      else if (!name.startsWith("xmlns"))
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("jsp_root_invalid_attr"), name)));
    }
  }

  /**
   * Binds the namespaces declared on an element that name tag libraries (urn:jsptld:, urn:jsptagdir:
   * or a taglib uri). In JSP documents the taglibs are kept by namespace URI.
   */
  private void bindNamespaces(Element e) throws JspParseException
  {
    NamedNodeMap map = e.getAttributes();
    for (int i = 0; i < map.getLength(); i++)
    {
      Attr a = (Attr) map.item(i);
      String name = a.getName();
      if (!name.startsWith("xmlns"))
        continue;
      String uri = a.getValue().trim();
      if (uri.equals(JSP_NS) || uri.length() == 0 || jspDirectiveTaglibInfoTable.get(uri) != null)
        continue;
      String prefix = name.equals("xmlns") ? "#default" : name.substring(6);
      OracleTagLibraryInfo tlib = null;
      String tagdir = null;
      String tlibUri = null;
      if (uri.startsWith(TAGDIR_URN))
      {
        tagdir = uri.substring(TAGDIR_URN.length());
        tlib = loadTagLibrary(prefix, null, tagdir);
      }
      else
      {
        tlibUri = uri.startsWith(TLD_URN) ? uri.substring(TLD_URN.length()) : uri;
        String loc = (String) getUriToLocMapping().get(tlibUri);
        if (loc == null)
          loc = tlibUri;
        tlib = XMLUtil.getTagLib(prefix, tlibUri, loc, this, uri);
        if (tlib == null)
          continue; // a namespace of template text
      }
      JspDirectiveTaglibInfo dtli = new JspDirectiveTaglibInfo(prefix, tlibUri, tagdir, tlib, position);
      jspDirectiveTaglibInfoTable.put(uri, dtli);
    }
  }

  private void parseXMLChildren(JspParseTag container, Element e) throws JspParseException
  {
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
      parseXMLNode(container, list.item(i));
  }

  /**
   * One node of a JSP document: text, a JSP element, a custom tag, or any other element, which
   * becomes template text with its children parsed in between.
   */
  private void parseXMLNode(JspParseTag container, Node n) throws JspParseException
  {
    short type = n.getNodeType();
    if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
    {
      if (directivesOnly)
        return;
      String s = n.getNodeValue();
      if (type == Node.TEXT_NODE && s.trim().length() == 0)
        return; // whitespace between elements is not template text
      addXMLText(container, s, null);
      return;
    }
    if (type != Node.ELEMENT_NODE)
      return;
    Element e = (Element) n;
    Element parent = prevXmlSrcElem = curXmlSrcElem;
    curXmlSrcElem = e;
    // the parser in debug mode gives each element the line of its start tag
    if (e.getUserData("lineNumber") instanceof Integer)
      position.line = ((Integer) e.getUserData("lineNumber")).intValue();
    try
    {
      bindNamespaces(e);
      String ns = e.getNamespaceURI();
      String local = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
      String qName = e.getTagName();
      if (isJspElement(e, local) && JSP_NS.equals(ns == null ? JSP_NS : ns) &&
          (ns != null || qName.startsWith("jsp:")))
      {
        parseXMLJspElement(container, e, local, qName);
        return;
      }
      JspDirectiveTaglibInfo dtli = ns == null ? null
                                      : (JspDirectiveTaglibInfo) jspDirectiveTaglibInfoTable.get(ns);
      if (dtli != null && !directivesOnly)
      {
        OpenJspTagHandler handler = createXMLCustomTag(container, dtli, e, local, qName);
        if (handler != null)
          parseXMLHandler(container, handler, e);
        return;
      }
      if (directivesOnly)
      {
        parseXMLChildren(container, e);
        return;
      }
      // template text element
      StringBuffer sb = new StringBuffer("<").append(qName);
      NamedNodeMap map = e.getAttributes();
      for (int i = 0; i < map.getLength(); i++)
      {
        Attr a = (Attr) map.item(i);
        if (a.getName().startsWith("xmlns") && isTaglibNamespace(a.getValue()))
          continue;
        sb.append(' ').append(a.getName()).append("=\"").append(escapeXml(a.getValue())).append('"');
      }
      if (!e.hasChildNodes())
      {
        sb.append("/>");
        addXMLText(container, sb.toString(), e);
        return;
      }
      sb.append('>');
      addXMLText(container, sb.toString(), e);
      parseXMLChildren(container, e);
      addXMLText(container, "</" + qName + ">", e);
    }
    finally
    {
      curXmlSrcElem = parent;
    }
  }

  private boolean isTaglibNamespace(String uri)
  {
    return uri.equals(JSP_NS) || jspDirectiveTaglibInfoTable.get(uri) != null;
  }

  private static String escapeXml(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '&')
        sb.append("&amp;");
      else if (c == '<')
        sb.append("&lt;");
      else if (c == '"')
        sb.append("&quot;");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  private void addXMLText(JspParseTag container, String s, Element e) throws JspParseException
  {
    // joined to a text just before it, so markup and content stay one text
    if (container.body != null && container.body.size() > 0 &&
        container.body.lastElement() instanceof JspParseTagText && e != null)
    {
      JspParseTagText last = (JspParseTagText) container.body.lastElement();
      if (!last.hasEL())
      {
        last.addLine(s);
        last.parseEL(this);
        return;
      }
    }
    JspParseTagText t = new JspParseTagText(this, container);
    t.xmlSrcElem = e;
    t.addLine(s);
    t.parseEL(this);
    addToContainer(container, t);
  }

  private void parseXMLJspElement(JspParseTag container, Element e, String local, String qName)
    throws JspParseException
  {
    LinkedHashMap attrs = xmlAttributes(e);
    if (local.equals("root"))
    {
      if (!isTagFile())
        throwParseException(new JspParseException(this,
          MessageFormat.format(getMsg("jsp_root_not_top"), "<" + qName + ">")));
      parseJspRootAttributes(e);
      parseXMLChildren(container, e);
      return;
    }
    if (local.equals("text"))
    {
      if (directivesOnly)
        return;
      NodeList list = e.getChildNodes();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < list.getLength(); i++)
      {
        Node c = list.item(i);
        if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
          sb.append(c.getNodeValue());
        else
        {
          throwParseException(new JspParseException(this, getMsg("non_text_not_allowed") + qName));
          return;
        }
      }
      if (sb.length() > 0)
      {
        JspParseTagText t = new JspParseTagText(this, container);
        t.xmlSrcElem = e;
        t.addLine(sb.toString());
        t.parseEL(this);
        addToContainer(container, t);
      }
      return;
    }
    if (local.equals("scriptlet") || local.equals("expression") || local.equals("declaration"))
    {
      if (directivesOnly)
        return;
      String code = textContent(e);
      if (!checkScriptingAllowed(new JspParsePosition(position)))
        return;
      JspParseTagScriptlet tag = newScriptingTag(local, code, position);
      tag.xmlSrcElem = e;
      addToContainer(container, tag);
      return;
    }
    if (local.startsWith("directive."))
    {
      JspParseTagDirective tag = handleDirective(container, local.substring(10), attrs);
      if (tag != null)
      {
        tag.xmlSrcElem = e;
        addToContainer(container, tag);
      }
      return;
    }
    if (local.equals("output"))
    {
      handleJspOutput(attrs);
      return;
    }
    if (directivesOnly)
      return;
    OpenJspTagHandler handler = createHandler(container, "jsp", local, qName);
    if (handler != null)
    {
      handler.setSourceForm(qName, attrs);
      parseXMLHandler(container, handler, e);
    }
  }

  private OpenJspTagHandler createXMLCustomTag(JspParseTag container, JspDirectiveTaglibInfo dtli,
                                               Element e, String local, String qName)
    throws JspParseException
  {
    String prefix = e.getPrefix() == null ? "#default" : e.getPrefix();
    OpenJspTagHandler h;
    // the sub-tags of the enclosing tag come first
    if (container instanceof OpenJspTagHandler && ((OpenJspTagHandler) container).getSubTags() != null)
      h = createHandler(container, prefix, local, qName);
    else
    {
      // custom tags are looked up by the namespace URI the prefix stands for
      Object saved = jspDirectiveTaglibInfoTable.put(prefix, dtli);
      try
      {
        h = createCustomTag(container, dtli, prefix, local, qName);
      }
      finally
      {
        if (saved != null)
          jspDirectiveTaglibInfoTable.put(prefix, saved);
        else
          jspDirectiveTaglibInfoTable.remove(prefix);
      }
    }
    if (h != null)
      h.setSourceForm(qName, xmlAttributes(e));
    return h;
  }

  private void parseXMLHandler(JspParseTag container, OpenJspTagHandler handler, Element e)
    throws JspParseException
  {
    handler.xmlSrcElem = e;
    handler.parent = container;
    handler.pos = new JspParsePosition(position);
    NamedNodeMap map = e.getAttributes();
    for (int i = 0; i < map.getLength(); i++)
    {
      Attr a = (Attr) map.item(i);
      if (a.getName().startsWith("xmlns"))
        continue;
      handler.setAttribute(this, a.getName(), a.getValue());
    }
    if (handler.bodyIsText)
    {
      String s = textContent(e);
      if (s.length() > 0)
        textBody(handler, s);
    }
    else
      parseHandlerBody(handler, null, e);
    curXmlSrcElem = e;
    finishElement(container, handler);
  }

  private static LinkedHashMap xmlAttributes(Element e)
  {
    LinkedHashMap attrs = new LinkedHashMap();
    NamedNodeMap map = e.getAttributes();
    for (int i = 0; i < map.getLength(); i++)
    {
      Attr a = (Attr) map.item(i);
      if (!a.getName().startsWith("xmlns"))
        attrs.put(a.getName(), a.getValue());
    }
    return attrs;
  }

  private static String textContent(Element e)
  {
    StringBuffer sb = new StringBuffer();
    NodeList list = e.getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node c = list.item(i);
      if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
        sb.append(c.getNodeValue());
    }
    return sb.toString();
  }

  // =================================================================== helpers

  private static String getMsg(String key)
  {
    return msgs.getString(key);
  }

  /**
   * The files a translation depends on: included files with their modification times.
   */
  public static class DependencyInfo
  {
    private Vector includes = new Vector();

    public void addInclude(String fileName, long lastModified)
    {
      DependencyFile f = new DependencyFile(fileName, lastModified);
      int i = includes.indexOf(f);
      if (i == -1)
        includes.addElement(f);
      else
        ((DependencyFile) includes.elementAt(i)).lastModified = lastModified;
    }

    public DependencyFile[] getIncludeDependencyInfo()
    {
      DependencyFile[] result = new DependencyFile[includes.size()];
      includes.copyInto(result);
      return result;
    }
  }

  /**
   * The beans and scripting variables declared so far, by name.
   */
  public static class BeanTable
  {
    private Hashtable table = new Hashtable();
    private JspBeanInfo useBean;

    public void addBean(String name, Class type)
    {
      table.put(name, new JspBeanInfo(name, type));
    }

    public boolean beanExists(String name)
    {
      return name != null && table.get(name) != null;
    }

    /**
     * The named bean; a null name means the bean of the useBean whose body is being parsed,
     * which a setProperty without name there sets.
     */
    public JspBeanInfo getBeanInfo(String name)
    {
      return name == null ? useBean : (JspBeanInfo) table.get(name);
    }

    /**
     * Makes info the bean of the useBean whose body is being parsed; returns the one it replaces,
     * which the useBean puts back at its end.
     */
    public JspBeanInfo setUseBean(JspBeanInfo info)
    {
      JspBeanInfo outer = useBean;
      useBean = info;
      return outer;
    }

    /**
     * The writable property prop of the named bean, or null.
     */
    public JspBeanPropertyInfo getSetPropertyInfo(String beanName, String prop)
    {
      JspBeanInfo info = getBeanInfo(beanName);
      return info == null ? null : info.getSetProperty(prop, true);
    }
  }
}
