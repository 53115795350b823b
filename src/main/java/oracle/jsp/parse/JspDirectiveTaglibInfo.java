package oracle.jsp.parse;

/**
 * One taglib directive of a page: the prefix it binds, the tag library it names (by uri or by
 * tag directory), the library found for it and where the directive is. The parse state keeps
 * them by prefix (and, for JSP documents, by namespace), and custom tags, EL functions and the
 * library's validator are resolved through them.
 */
public class JspDirectiveTaglibInfo
{
  /**
   * The prefix of the directive.
   */
  public String prefix;

  /**
   * The uri attribute as written, or null for a tagdir directive.
   */
  public String uri;

  /**
   * The tag library found for the directive, or null when none was found.
   */
  public OracleTagLibraryInfo rtTagLibObj;

  /**
   * Where the directive is in the source.
   */
  public JspParsePosition pos;

  private String tagDir;

  /**
   * @param prefix the prefix attribute
   * @param uri the uri attribute, or null for a tagdir directive
   * @param tagDir the tagdir attribute, or null for a uri directive
   * @param rtTagLibObj the library found for the directive, or null
   * @param pos the position of the directive (a copy is kept)
   */
  public JspDirectiveTaglibInfo(String prefix, String uri, String tagDir,
                                OracleTagLibraryInfo rtTagLibObj, JspParsePosition pos)
  {
    this.prefix = prefix;
    this.uri = uri;
    this.tagDir = tagDir;
    this.rtTagLibObj = rtTagLibObj;
    this.pos = (pos == null) ? null : new JspParsePosition(pos);
  }

  /**
   * True when the directive names a tag directory rather than a uri.
   */
  public boolean isTagDir()
  {
    return tagDir != null;
  }

  /**
   * The tagdir attribute, for example "/WEB-INF/tags/util", or null.
   */
  public String getTagDir()
  {
    return tagDir;
  }

  /**
   * The namespace the directive has in the XML view of the page: "urn:jsptagdir:" and the
   * directory for a tag directory, "urn:jsptld:" and the path for a uri that is a path (such as
   * "/WEB-INF/x.tld"), and the uri itself otherwise. Null when the directive has neither.
   */
  public String getXMLStyleURI()
  {
    if (tagDir != null)
      return "urn:jsptagdir:" + tagDir;
    if (uri == null)
      return null;
    if (uri.startsWith("/"))
      return "urn:jsptld:" + uri;
    return uri;
  }
}
