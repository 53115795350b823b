package oracle.jsp.parse;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * The translator's tag library: what a TLD (or the implicit TLD of a tag directory) declares,
 * and where it was found. One object is built per TLD and kept in the cached configuration table,
 * so every page that imports the library shares it.
 * <p>
 * A TLD that could not be read still yields a library, one that carries the error
 * (getErrMsg), so that the scans can register it and report the error when a page imports it.
 */
public class OracleTagLibraryInfo extends TagLibraryInfo
{
  /**
   * Where the library was found when that differs from the location a page names: the jar it
   * came from, or the path of the TLD file. Null when the page's location is the TLD itself.
   */
  public String overridingLocation = null;

  /**
   * True when overridingLocation is a file system path outside the application (a container or
   * shared jar) rather than a path of the web application's resources.
   */
  public boolean direct = false;

  /**
   * Class names of the listener elements, in TLD order. Never null.
   */
  public List listenerList = new ArrayList();

  /**
   * The validator element, or null when the TLD declares none.
   */
  public OracleTagLibValidatorInfo validatorInfo = null;

  public String displayName = null;
  public String smallIcon = null;
  public String largeIcon = null;

  private String jarName = null;
  private JspParseException errMsg = null;

  /**
   * Tags, tag files and functions start empty; the reader sets them once the whole TLD is read.
   *
   * @param prefix the prefix of the taglib directive that asked for the library, or null
   * @param uri the uri of that directive (or the tag directory), or null
   * @param tlibVersion the tlib-version element
   * @param jspVersion the JSP version the library needs
   * @param shortName the short-name element
   * @param urn the uri element, the library's reliable URN
   * @param info the description (info) element
   */
  public OracleTagLibraryInfo(String prefix, String uri, String tlibVersion,
                              String jspVersion, String shortName, String urn,
                              String info)
  {
    super(prefix, uri);
    this.tlibversion = tlibVersion;
    this.jspversion = jspVersion;
    this.shortname = shortName;
    this.urn = urn;
    this.info = info;
    this.tags = new TagInfo[0];
    this.tagFiles = new TagFileInfo[0];
    this.functions = new FunctionInfo[0];
  }

  /**
   * The library is shared by every page that imports it and knows no single translation unit, so
   * the set it answers is the library itself.
   */
  public TagLibraryInfo[] getTagLibraryInfos()
  {
    return new TagLibraryInfo[] { this };
  }

  /**
   * Records the prefix and uri under which the current page imports the library.
   */
  public void setPrefixAndUri(String prefix, String uri)
  {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String getJspVersion()
  {
    return jspversion;
  }

  public String getTlibVersion()
  {
    return tlibversion;
  }

  public void setTags(TagInfo[] tags)
  {
    this.tags = tags;
  }

  public void setTagFiles(TagFileInfo[] tagFiles)
  {
    this.tagFiles = tagFiles;
  }

  public void setFunctions(FunctionInfo[] functions)
  {
    this.functions = functions;
  }

  /**
   * The jar the TLD was read from, as the page would name it (for example
   * "/WEB-INF/lib/x.jar"), or null for a TLD file. Tag files of the library are read from it.
   */
  public String getJarName()
  {
    return jarName;
  }

  public void setJarName(String jarName)
  {
    this.jarName = jarName;
  }

  /**
   * The error found while reading the TLD, or null.
   */
  public JspParseException getErrMsg()
  {
    return errMsg;
  }

  public void setErrMsg(JspParseException errMsg)
  {
    this.errMsg = errMsg;
  }
}
