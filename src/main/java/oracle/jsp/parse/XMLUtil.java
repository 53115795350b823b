/*
 * Reads web.xml and tag library descriptors with a DOM parser and turns them into
 * OracleTagLibraryInfo objects for the JSP translator. TLD bytes come from single files, from jars
 * scanned entry by entry, or from a shared cache of jar scans. getTLDDoc parses them and infers
 * the TLD version, and domDocToTagLib and the elemTo helpers convert the elements. The results are
 * stored in the parse state's CachedConfigTable under their location and reliable URN. getTagLib
 * later resolves a taglib location against that table, loading on a miss, while
 * buildCachecConfigTable fills the table up front from the TLD sources it scans in turn. Listener
 * classes declared in TLDs are gathered into the static jspListenerList, and errors are either
 * recorded on the returned objects or passed to JspParseState.throwParseException, whose result
 * decides whether a method returns null.
 */
package oracle.jsp.parse;

import com.evermind.xml.BaseEntityResolverUtil;
import com.evermind.xml.BaseXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;
import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import oracle.jsp.logger.JspMessages;
import oracle.jsp.oc4j.oracle.j2ee.util.TraceLogger;
import oracle.jsp.parse.tldcache.TldCacheInitializedMarker;
import oracle.jsp.platform.GFRuntime;
import oracle.jsp.platform.WASRuntime;
import oracle.jsp.provider.JspFSServletContextResource;
import oracle.jsp.provider.JspResourceProvider;
import oracle.jsp.runtimev2.JspPageTable;
import oracle.jsp.runtimev2.JspServlet;
import oracle.jsp.runtimev2.TagFileCompiler;
import oracle.jsp.util.TLDGlobalCacheProvider;
import oracle.jsp.util.WeakExpiringCache;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.DTD;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every member is static; the state shared across calls lives in the static caches dtdTable,
 * tldCache and finderClassPath and in jspListenerList.
 */
public class XMLUtil
{
    private static Logger traceLogger = TraceLogger.getLogger(XMLUtil.class);
  
    public final static String WEB_APP_22_DOCTYPE_PUBLICID =
      "-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";

    public final static String WEB_APP_23_DOCTYPE_PUBLICID =
      "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";

    /**
     * Matched exactly by isDoctype in getTLDDoc to classify a TLD that has a doctype as version
     * 1.1; the next constant does the same for 1.2.
     */
    public final static String JSP_11_DOCTYPE_PUBLICID =
      "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN";

    public final static String JSP_12_DOCTYPE_PUBLICID =
      "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN";

    /**
     * These three URIs mark the standard libraries that domDocToTagLib refuses from a /WEB-INF/lib
     * jar when useContainerTaglibs is set.
     */
    public final static String JSF_URI =
      "http://java.sun.com/jsf/core";
                                    
    public final static String JSTL_URI =
      "http://java.sun.com/jsp/jstl/core";

    public final static String JSTL10_URI =
      "http://java.sun.com/jstl/core";
                                    

    /**
     * Version tags produced by getTLDDoc. validateTagLibLevelCorrectness compares them with ==, so
     * a version passed along must be one of these instances, not a new Integer of equal value.
     */
    public final static Integer JSP_11_TLD = new Integer(11);
    public final static Integer JSP_12_TLD = new Integer(12);
    public final static Integer JSP_20_TLD = new Integer(20);
    public final static Integer JSP_21_TLD = new Integer(21);

    /**
     * WEBXML_LOC and WEBLIB_LOC are resource paths resolved through the resource provider.
     * JARTLD_LOC is a zip entry name, so it has no leading slash.
     */
    public final static String WEBXML_LOC   = "/WEB-INF/web.xml";
    public final static String JARTLD_LOC   = "META-INF/taglib.tld";
    public final static String WEBLIB_LOC   = "/WEB-INF/lib/";
    public final static String IMPLICIT_TLD = "implicit.tld";

    /**
     * Keeps tag-directory entries in the CachedConfigTable apart from TLD entries, which are keyed
     * by their plain location.
     */
    protected final static String TAGDIR_CACHE_PREFIX = "__tagdir:";
    
    private static final String MSG_FILE =
    "oracle.jsp.parse.LocalStrings";
    
    /**
     * Loaded once in the static block. ResourceBundle.getBundle throws MissingResourceException
     * when the bundle is absent, and class initialization then fails.
     */
    private static ResourceBundle msgs;

    /**
     * Shared by every call of getJspTaglibListeners. Each call replaces it with a new list, and
     * addToTLDListenerList fills it.
     */
    private static List jspListenerList = null;
    
    /**
     * Defaults for an implicit tag-directory library, replaced by the values in its implicit.tld
     * when that file exists. MIN_JSPVERSION_IMPLICITTLD is the lowest JSP version that file may
     * declare.
     */
    private static final String TAG_DEFAULT_TLIBVERSION = "1.0";
    private static final String TAG_DEFAULT_JSPVERIONS = "2.0";
    private static final double MIN_JSPVERSION_IMPLICITTLD = 2.0;

    public final static int RETURN_API_NAME = 1;

    public final static int RETURN_RI_NAME = 2;
    
    static
    {
    	msgs = ResourceBundle.getBundle(MSG_FILE);
    }
	
    /**
     * Class.getResourceAsStream resolves a name without a leading slash against this class's
     * package, and it returns null when the resource is absent.
     */
    private static InputStream getInternalResourceStream(String resourceName)
    {
        return XMLUtil.class.getResourceAsStream(resourceName);
    }
 
    /**
     * checkValidTldLocation compares these with the absolute value of tldCache.getSearchLevel(),
     * so a negative level of the same magnitude matches too.
     */
    public static final int TLD_CACHE_LEVEL_STANDARD = 2;
    public static final int TLD_CACHE_LEVEL_RESOURCE = 3;
  
    /**
     * Replaces every attribute description in elemToAttr when
     * JspServlet.isLoadDescriptionFromTLDs() is false.
     */
    private final static String UNAVAILABLE_DESCRIPTION = "Unavailable description";
  
    /**
     * Parsed DTDs keyed by resource name. Entries are never removed, and a DTD is parsed again
     * only if an earlier attempt threw before it was stored.
     */
    private static Hashtable dtdTable = new Hashtable();
    
    /**
     * Set by domDocToTagLib for the TLD being converted and read by the element helpers when they
     * build messages. Each thread has its own, naming the TLD that thread converts.
     */
    private static final ThreadLocal<String> tldErrFileNameStr = new ThreadLocal<String>();

    /**
     * Synchronized, so two threads that miss the cache for the same name do not both parse it.
     * root names the document element the DTD is parsed for.
     */
    protected synchronized static DTD getDTD(String name, String root)
      throws IOException, XMLParseException, SAXException
    {
      DTD dtd = (DTD)dtdTable.get(name);
      if (dtd != null)
      {
        return dtd;
      }

      DOMParser parser = new DOMParser();
      InputStream dtdStream = null;
      try
      {
        dtdStream = getInternalResourceStream(name);
        parser.parseDTD(dtdStream, root);
        dtd = parser.getDoctype();
  	// The DTD is stored only after parseDTD and getDoctype succeed, so a failed parse leaves no
  	// entry and the next call retries.
  	dtdTable.put(name, dtd);
      } finally
      {
        if (dtdStream != null)
        {
          dtdStream.close();
        }
      }

      return dtd;
    }

    /**
     * JspUtils.handlePagePath first resolves the name against the current page path, so a relative
     * name refers to a resource near the page being translated.
     */
    public static InputStream getFromStream(JspParseState st,
                                            String fname)
        throws FileNotFoundException, IOException
    {
      JspResourceProvider resProvider = st.parms.resourceProvider;
      fname = JspUtils.handlePagePath(st.parms.pagePath, fname);
      return resProvider.fromStream(fname);
    }

    /**
     * Unlike the overload above, this one passes fname to the provider unchanged.
     */
    public static InputStream getFromStream(JspResourceProvider resProvider,
                                            String fname)
      throws FileNotFoundException, IOException
    {
      return resProvider.fromStream(fname);
    }

    /**
     * Resolves fileName the same way as getFromStream(JspParseState, String), so the time returned
     * belongs to the resource that method reads.
     */
    public static long getLastModified(JspParseState st,String fileName)
    	throws IOException,FileNotFoundException {
    	
        JspResourceProvider resProvider = st.parms.resourceProvider;
        fileName = JspUtils.handlePagePath(st.parms.pagePath, fileName);
        
        return resProvider.getLastModified(fileName);
    }

    /**
     * The class and method are looked up by reflection. changeawareloaderAvl turns false once the
     * lookup fails and stays false, so getFinderClassPath does not repeat a failed lookup.
     */
    private static String CHANGEAWARECLASSLOADERCLASSPATH = "weblogic.utils.classloaders.ChangeAwareClassLoader";
    private static String GETFINDERCLASSPATHMETHODNAME = "getFinderClassPath";
    private static Class changeAwareClassLoaderClass = null;
    private static Method getFinderClassPathMethod = null;
    private static boolean changeawareloaderAvl = true;

    /**
     * Sets getFinderClassPathMethod when the class can be loaded and has a public no-argument
     * getFinderClassPath. Any Throwable, including a missing class, is only logged at fine level
     * and marks the loader unavailable.
     */
    private static void initFinderClassPathArtifacts()
    {
        // Look up the getFinderClassPath method reflectively
        try
        {
            Class changeAwareClassLoaderClass = Class.forName(CHANGEAWARECLASSLOADERCLASSPATH); 
            if (changeAwareClassLoaderClass != null)
            {
                getFinderClassPathMethod =
                    changeAwareClassLoaderClass.getMethod(GETFINDERCLASSPATHMETHODNAME,null); 
            }
        }
        catch (Throwable t)
        {
                changeawareloaderAvl = false;
                JspMessages.fineLoadChangeAwareClassLoader();
        }
    }

    /**
     * Cached result of getFinderClassPath. It stays null while the loader is unavailable or while
     * the reflective call returns null.
     */
    private static String finderClassPath = null;
    /**
     * The backslash is doubled on Windows because WEB_INF is used as a regular expression in
     * String.split, where a single backslash would escape the next character.
     */
    private static final String FILE_SEPARATOR = File.separatorChar == '\\' ? "\\\\"
                                                                           : File.separator;
    /**
     * On Unix this is /WEB-INF/. On Windows it is a regular expression that matches WEB-INF
     * between two backslashes.
     */
    private static final String WEB_INF = FILE_SEPARATOR +"WEB-INF" +FILE_SEPARATOR; 
    /**
     * True when assertions are disabled for this class. The AssertionError checks in getTagLib and
     * identifyWebLibJarsTLDListeners fire only when assertions are enabled.
     */
    private static final boolean assertionsOff = !XMLUtil.class.desiredAssertionStatus();
    /**
     * Lazily calls getFinderClassPath on the thread's context class loader through reflection. If
     * invoke fails, the cached value is cleared and the failure is rethrown wrapped in a
     * RuntimeException. If the call returns null, the lookup runs again on the next call.
     */
    public static String getFinderClassPath()
    {
        if (finderClassPath == null && changeawareloaderAvl)
        {
            initFinderClassPathArtifacts();
            if (getFinderClassPathMethod != null)
            {
                try
                {
                    finderClassPath = (String) getFinderClassPathMethod.invoke(Thread.currentThread().getContextClassLoader(),null);
                }
                catch(Exception e)
                {
                    finderClassPath = null;                
                    throw new RuntimeException(e);
                }
        
            }
        }
        return finderClassPath;
    }

    /**
     * Triggers the lazy lookup, so this check can throw the same RuntimeException as
     * getFinderClassPath.
     */
    public static boolean finderClassPathAvailable()
    {
        return getFinderClassPath() != null;
    }

    /**
     * Splits the finder class path on the platform path separator. With expanded TLD search, each
     * entry is rewritten as a /WEB-INF/ resource path; for example, /apps/x/WEB-INF/lib/a.jar
     * becomes /WEB-INF/lib/a.jar. Without it, the raw file system paths are returned. The result
     * is null when no finder class path is available.
     */
    public static String[] listClassRepositoriesFromFinderClassPath()
    {
        if (getFinderClassPath() != null)
        {
            if (JspServlet.getCurrentInstance().isExpandedTLDSearch)
            {
                String [] paths = finderClassPath.split(File.pathSeparator);
                LinkedList<String> newPaths = new LinkedList<String>();
                for (int i = 0; i < paths.length ; i++)
                {
                    // An entry must contain the separator-bounded WEB-INF exactly once. If it has
                    // none, two, or only a trailing one, the parts count is not 2, because split
                    // drops trailing empty strings, and the entry is only logged.
                    String [] parts = paths[i].split(WEB_INF);
                    if (parts.length != 2)
                    {
                        String msg = "Unable to process path, " +paths[i] +" because it does not contain  /WEB-INF/. The application will only be impacted if it attempts to use a taglib at that location.";
                        JspMessages.logInternalWarning(msg, new RuntimeException());
                    } else
                    {
                        // Backslashes in the remainder become slashes, so on Windows the result is
                        // still a resource path.
                        newPaths.add("/WEB-INF/" +(parts[parts.length-1].replace("\\","/")));
                    }
                }
                return newPaths.toArray(new String [newPaths.size()]);
            } else
            {
                return finderClassPath.split(File.pathSeparator);
            }
        } else
            return null;
    }

    /**
     * Asks the provider for the names under /WEB-INF/lib/ and prefixes each with that location, so
     * a.jar becomes /WEB-INF/lib/a.jar. A null listing yields an empty array, not null.
     */
    public static String [] listClassRepositories(JspParseState st)
    {
        JspResourceProvider resProvider = st.parms.resourceProvider;
        String[] list = resProvider.listClassRepositories(WEBLIB_LOC);
        if (list == null)
            return new String [0];
            
        ArrayList<String> list2 = new ArrayList<String>();
        for (int i = 0; i < list.length; i++)
          list2.add(WEBLIB_LOC + list[i]);
          
        return list2.toArray(new String[list2.size()]);
    }

    /**
     * Matches only all-lowercase or all-uppercase extensions: a.jar and A.ZIP match, while a.Jar
     * does not.
     */
    public static boolean isJarFile(String fileName)
    {
        return ((fileName.endsWith(".jar") || fileName.endsWith(".JAR")) 
                || (fileName.endsWith(".zip") || fileName.endsWith(".ZIP"))
               );
    }

    /**
     * Parses in validation mode 0 with no DTD or schema, debug off, whitespace not preserved and
     * CDATA sections not retained.
     */
    public static Document getDocumentNoValidation(InputStream is)
        throws IOException, SAXException, XMLParseException
    {
        return getDocument(is, 0, null, null, false, false, false);
    }

    /**
     * Reads the whole stream into memory because it is parsed twice. getValidationMode parses it
     * first without validation to see whether a doctype is present, and then it is parsed again in
     * the mode that check returns. The stream is read to its end but not closed here.
     */
    public static Document getDocumentValidation(InputStream is)
        throws IOException, SAXException, XMLParseException
    {
        ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
        byte[] tmpbuf = new byte[10240];
        for (int len = is.read(tmpbuf); len != -1; len = is.read(tmpbuf))
            bufOut.write(tmpbuf, 0, len);
        byte[] buf = bufOut.toByteArray();
        int validationMode = getValidationMode(new ByteArrayInputStream(buf));
        return getDocument(new ByteArrayInputStream(buf), validationMode, null, null, false, false, false);
    }
    
    /**
     * Entity references during parsing go through the resolver configured in
     * BaseEntityResolverUtil, whose default is installed on first use. Warnings are shown, and the
     * parser's document is returned after a single parse.
     */
    protected static Document getDocument(InputStream is, 
                                        int validationMode, 
  		                        DTD dtd, 
  		                        Object schema,
  		                        boolean debugMode,
  		                        boolean preserveWhitespace,
  		                        boolean retainCDATA)
  			                throws IOException, 
  			                       SAXException,
  			                       XMLParseException
    {
        Document doc = null;
        DOMParser parser = new DOMParser();
        
        parser.setDebugMode (debugMode);
        parser.setPreserveWhitespace (preserveWhitespace);
        parser.retainCDATASection (retainCDATA);
        
        if (BaseEntityResolverUtil.getConfiguredEntityResolver() == null)
        {
            BaseEntityResolverUtil.initDefault();
        }
        parser.setEntityResolver(BaseEntityResolverUtil.getConfiguredEntityResolver());
        parser.setValidationMode (validationMode); 
        
        parser.showWarnings (true);    
        parser.parse (is);
        doc = parser.getDocument ();
        return doc;
    }
    
    /**
     * Returns null when the document or its doctype is absent. getTLDDoc uses that, together with
     * a null public identifier, to treat a TLD as schema based.
     */
    private static String getSystemId(Document doc)
    {
        if (doc != null)
        {
            if (doc.getDoctype() != null)
                return doc.getDoctype().getSystemId();
            else
                return null;
        }
        else
            return null;
    }

    /**
     * Returns the trimmed public identifier, or null when there is no document, no doctype or no
     * public identifier.
     */
    public static String getPublicId(Document doc)
    {
        if (doc != null)
        {
            if (doc.getDoctype() != null)
            {
                String publicId = doc.getDoctype().getPublicId();
                if (publicId != null)
                {
                    // To take care of prolog white space at the
                    // dtd public identifier string
                    // "DOCTYPE\n web-app\n" PUBLIC 
                    // "-//Sun Microsystems//DTD Web Application 2.3//EN" 
                    publicId = publicId.trim();
                }
                return publicId;
            }
            else
                return null;
        }
        else
            return null;
    }

    /**
     * An exact match on the public identifier takes precedence. Otherwise the system identifier
     * only has to end with system_value, so any path ending in web-jsptaglibrary_1_2.dtd matches
     * that file name. The result is false when both identifiers are null.
     */
    public static boolean isDoctype(String public_id, String public_value, String system_id, String system_value)
    {
        if (public_id==null && system_id==null) 
        {
            return false;
        }
        else
        {
            if (public_id!=null && public_id.equals(public_value))
            {
                return true;
            }
            else
            {
                if (system_id!=null && system_id.endsWith(system_value))
                    return true;
            }
        }
        return false;
    }

    public static Document getWebAppDoc(JspParseState st) throws IOException, SAXException,
   					                         XMLParseException
    {
        return getWebAppDoc(st,false);
    }
     
    /**
     * Parses /WEB-INF/web.xml through the resource provider. A missing web.xml is not an error:
     * the state is marked with setNoWebXml(true) and null is returned. Other I/O and parse
     * failures propagate.
     */
    public static Document getWebAppDoc(JspParseState st, boolean debugMode) throws IOException, SAXException,
   					                          XMLParseException
    {
        Document doc = null;
        InputStream docStream = null;
        InputStream tmpDocStream = null;
  
        try
        {
            docStream = getFromStream(st, WEBXML_LOC);

            DOMParser parser = new DOMParser();
            parser.setDebugMode (debugMode);
            parser.showWarnings(true);

            // first pass, figure out the version correctly then use the corresponding parsing mode for further parsing
            
            if (!st.parms.validateXML())
            {
                parser.setValidationMode(0);
            }
            else
            {
                // A second stream over web.xml is needed because getValidationMode reads the
                // stream it parses to the end.
                tmpDocStream = getFromStream(st, WEBXML_LOC);
                parser.setValidationMode(getValidationMode(tmpDocStream));
                tmpDocStream.close();
            }
            
            if (BaseEntityResolverUtil.getConfiguredEntityResolver() == null)
                BaseEntityResolverUtil.initDefault();
            parser.setEntityResolver(BaseEntityResolverUtil.getConfiguredEntityResolver());


            parser.parse (docStream);
            doc = parser.getDocument();
        }
        catch(FileNotFoundException fnf)
        {
            st.setNoWebXml(true);               // note that we don't have a web.xml
        }
        finally
        {
            if (docStream != null)
                docStream.close();
    
            if(tmpDocStream != null)
                tmpDocStream.close();
        }

        return doc;
    }

    /**
     * Builds a map from taglib-uri to taglib-location. For a pre-2.4 web.xml, every taglib element
     * anywhere in the document counts. Otherwise only the taglib children of the first jsp-config
     * element count, and a null document or a missing jsp-config gives an empty table.
     */
    public static Hashtable domDocToTaglibTable(JspParseState st,
                                                Document doc, 
                                                boolean webXmlIsPre24)
        throws JspParseException
    {
        Vector taglibs = new Vector();
        if (webXmlIsPre24)
        {
          NodeList taglibList = doc.getElementsByTagName("taglib");
          int len = taglibList.getLength();
          for (int i = 0; i < len; i++)
          {
            Node node = taglibList.item(i);
            taglibs.addElement(node);
          }
        } 
        else 
        {
          NodeList jspConfigList = (doc == null)? null : doc.getElementsByTagName("jsp-config");
          if(jspConfigList != null && jspConfigList.getLength() > 0)
          {
            Node jspConfig = jspConfigList.item(0);
            NodeList childNodes = jspConfig.getChildNodes();
            int len = childNodes.getLength();
            for (int i = 0; i < len; i++)
            {
              Node node = childNodes.item(i);
              if (node.getNodeName().equals("taglib"))
              {
                taglibs.addElement(node);
              }
            }
          }
        }
    
        Hashtable result = new Hashtable();
        
        int len = taglibs.size();
        for (int i = 0; i < len; i++)
        {
          Element taglibElem = (Element)taglibs.elementAt(i);
          NodeList taglibChildNodes = taglibElem.getChildNodes();
          int clen = taglibChildNodes.getLength();
          String taglib_uri = null;
          String taglib_loc = null;
          // Only element children are read, and when a child name repeats, the last one wins.
          for (int j = 0; j < clen; j++)
          {
              Node cn = taglibChildNodes.item(j);
              if(cn instanceof Element)
              {
                  if(((Element)cn).getTagName().equals("taglib-uri"))
                    taglib_uri = XMLUtil.getSimpleElemValue( (Element)taglibChildNodes.item(j) );
                  if(((Element)cn).getTagName().equals("taglib-location"))
                    taglib_loc = XMLUtil.getSimpleElemValue( (Element)taglibChildNodes.item(j) );
                  
              }
          }
          // An entry missing either its URI or its location is skipped without an error.
          if(taglib_uri == null || taglib_loc == null)
          {
              continue;
          }
          taglib_uri = taglib_uri.trim();
          taglib_loc = taglib_loc.trim();
          
          // Treat relative paths from /WEB-INF directory. If the path
          // given is anything other than a absolute path, then assume
          // that url is the name of a jar file and prepend /WEB-INF/ to
          // it.
          if( !(taglib_loc.startsWith("/") || taglib_loc.startsWith("http://")) )
              taglib_loc = "/WEB-INF/" + taglib_loc;
          
          // Throw an exception if a tag library is listed twice with
          // the same uri
          if (result.get(taglib_uri) != null)
          {
            // When throwParseException returns true, the whole table is dropped and null is
            // returned. Otherwise the later location replaces the earlier one under the same URI.
            if (st.throwParseException(new JspParseException(
              st, MessageFormat.format(msgs.getString("duplicate_taglib_uri") , new Object[]{taglib_uri}))))
            {
              return null;
            }
          }
          result.put(taglib_uri, taglib_loc);
        }
        return result;
    }

    /**
     * Returns the trimmed value of the first child node only. For a tag name with text inside, the
     * value is that text; an empty element, or one whose first child is an element, yields null.
     */
    public static String getSimpleElemValue(Element e)
    {
        String val;
        if(e.hasChildNodes())
        {
            val = (e.getFirstChild()).getNodeValue();
            
            if(val != null)
                return val.trim();
            else
                return val;
        }
        else
            return null;
    }
    
    /**
     * For a location ending in .jar or .JAR, returns the bytes of its META-INF/taglib.tld entry
     * and throws FileNotFoundException when that entry is absent. Any other location is read whole
     * as the TLD. The bytes are buffered so callers can parse them more than once.
     */
    private static byte[] getTLDDocBuf(JspParseState st, String tldLoc)
        throws FileNotFoundException, IOException, ZipException
    {
        InputStream docStream = null;
        InputStream jarStream = null;
        ZipInputStream zipStream = null;

        try
        {
            if (tldLoc.endsWith(".jar") || tldLoc.endsWith(".JAR"))
            {
                jarStream = getFromStream(st, tldLoc);
                zipStream = new ZipInputStream(jarStream);
                
                ZipEntry entry = null;
                // The loop stops at the first matching entry, which leaves zipStream positioned on
                // it, or at the end of the archive.
                do 
                {
                    entry = zipStream.getNextEntry();
                    if (entry != null)
                    {
                        if (entry.getName().equals(JARTLD_LOC))
                            docStream = zipStream;
                        else
                            zipStream.closeEntry();
                    }
                }
                while (!(entry == null || docStream != null));
                if (docStream == null)
                {
                    throw new FileNotFoundException(msgs.getString("jar_tld_not_found"));
                }
            }
            else
            {
                docStream = getFromStream(st, tldLoc);
            }
            
            // buffer the TLD contents
            int result = -1;
            int TLD_BUF_SIZE = 10240; 
            ByteArrayOutputStream bufOut = new ByteArrayOutputStream(TLD_BUF_SIZE);
            // The whole TLD is copied into memory before the finally block closes the streams.
            copyFromInToOut(docStream, bufOut, TLD_BUF_SIZE);
            return bufOut.toByteArray();
        }
        finally 
        {
            if (docStream != null) 
                docStream.close();
            if (zipStream != null)
                zipStream.close();
            if (jarStream != null)
                jarStream.close();
        }
    }

    /**
     * Ends the copy when available() reports zero or less, or when read returns no data. The
     * source must therefore report its pending bytes through available(), as a zip entry stream or
     * a byte array stream does.
     */
    protected static void copyFromInToOut(InputStream in,
                                          OutputStream out,
                                          int bufSize)
        throws IOException
    {
        byte tmpbuf[] = new byte[bufSize];
        for (;;)
        {
            if (in.available() <= 0)
                break;
            int len = in.read(tmpbuf, 0, bufSize);
            if (len <= 0)
                break;
            out.write(tmpbuf, 0, len);
        } 
    }

    /**
     * Chooses among four scanners. fastTldJarScanning selects the FilteredZipExtractor variants,
     * and isExpandedTLDSearch selects the overloads that fall back to the ServletContext for a
     * direct path missing from the file system. Each returns a Vector of TLD byte arrays and
     * appends entry names to tldNames, which scanJarListTLD pairs with the buffers by index.
     */
    private static Vector getMultiTLDDocBufFromOneJar(JspParseState st, String jarLoc, boolean direct, Vector tldNames, ServletContext sc)
      throws FileNotFoundException, IOException, ZipException
    {
        JspServlet jspServlet = JspServlet.getCurrentInstance();
        if (jspServlet.fastTldJarScanning ) {
            if (jspServlet.isExpandedTLDSearch ){
                return getMultiTLDDocBufFromOneJarFast(st,jarLoc, direct, tldNames,sc);
            } else{ 
                return getMultiTLDDocBufFromOneJarFast(st,jarLoc, direct, tldNames);
            }
        } else 
            if(jspServlet.isExpandedTLDSearch ){
                return getMultiTLDDocBufFromOneJarSlow(st, jarLoc, direct, tldNames,sc);
            } else{
                return getMultiTLDDocBufFromOneJarSlow(st, jarLoc, direct, tldNames);
            }
    }

    /**
     * direct means jarLoc is a file system path opened with RandomAccessFile; otherwise it is a
     * resource read through the provider. A missing resource, a missing file,
     * FileNotFoundException or DataFormatException each yield an empty Vector.
     */
    private static Vector getMultiTLDDocBufFromOneJarFast(JspParseState st, String jarLoc, boolean direct, Vector tldNames)
      throws FileNotFoundException, IOException, ZipException
    {
      try {
        FilteredZipExtractor fze = new FilteredZipExtractor(new FilteredZipExtractor.TLDZipFilter());
        if (!direct)
        {
          InputStream is =  getFromStream(st, jarLoc); 
          if (is == null)
          {
              // Only an unresolved location other than /WEB-INF/classes is logged; both cases
              // return an empty Vector.
              if (!"/WEB-INF/classes".equals(jarLoc))
              {
              JspMessages.logInternalError("The path, "+jarLoc+" could not be resolved.", new RuntimeException());
              } // else, skip processing and let the caller continue
              
              return new Vector();
          }

          fze.processZip(is);
        } else
        {
          File jarFile = (new File(jarLoc));
          if (!jarFile.exists())
              return new Vector();
          fze.processZip(new RandomAccessFile(jarFile,"r"));
        }
 
        // Names are appended to tldNames, not assigned, so the pairing by index holds only because
        // scanJarListTLD passes a fresh Vector for each jar.
        tldNames.addAll(fze.getNames());

        return new Vector(fze.getExplodedEntries());
      } catch (FileNotFoundException e)
      {
        return new Vector(); 
      } catch (DataFormatException e)
      {
        e.printStackTrace();
        return new Vector(); 
      }
    }
    /**
     * Same as the four-argument form, except that a direct path missing from the file system is
     * retried as a ServletContext resource; if that also fails, a warning is logged and an empty
     * Vector is returned.
     */
    private static Vector getMultiTLDDocBufFromOneJarFast(JspParseState st, String jarLoc, boolean direct, Vector tldNames, ServletContext sc)
      throws FileNotFoundException, IOException, ZipException
    {
      try {
        FilteredZipExtractor fze = new FilteredZipExtractor(new FilteredZipExtractor.TLDZipFilter());
        if (!direct)
        {
          InputStream is =  getFromStream(st, jarLoc); 
          if (is == null)
          {
              if (!"/WEB-INF/classes".equals(jarLoc))
              {
              JspMessages.logInternalError("The path, "+jarLoc+" could not be resolved.", new RuntimeException());
              } // else, skip processing and let the caller continue
              
              return new Vector(); 
          }

          fze.processZip(is);
        } else
        {
          File jarFile = (new File(jarLoc));
          if (jarFile.exists())
              fze.processZip(new RandomAccessFile(jarFile,"r"));
          else {
              InputStream is = sc.getResourceAsStream(jarLoc);
              if(is == null) {
                  JspMessages.logInternalWarning("Unable to access resource , " +jarLoc +". Check the application to see if the resource exists. Otherwise, make sure the application does not refer to it directly or indirectly (via manifest classpath or shared library).", new RuntimeException());
                  return new Vector();
              }
              fze.processZip(is);
          }
            
        }
 
        tldNames.addAll(fze.getNames());

        return new Vector(fze.getExplodedEntries());
      } catch (FileNotFoundException e)
      {
        return new Vector(); 
      } catch (DataFormatException e)
      {
        e.printStackTrace();
        return new Vector(); 
      }
    }

    /**
     * Reads the jar as a stream and keeps every entry under META-INF/ ending in .tld, .TLD or
     * .otld. META-INF/c.tld and META-INF/sub/x.tld are kept, but WEB-INF/c.tld is not. The bytes
     * and name of each kept entry go into the two Vectors at the same index. For a direct path it
     * tries the file system and then the ServletContext, and an empty Vector is returned when no
     * stream is found.
     */
    private static Vector getMultiTLDDocBufFromOneJarSlow(JspParseState st, String jarLoc, boolean direct, Vector tldNames, ServletContext sc)
      throws FileNotFoundException, IOException, ZipException
    {
      Vector v = new Vector();    
      InputStream docStream = null;
      InputStream jarStream = null;
      ZipInputStream zipStream = null;
      int TLD_BUF_SIZE = 10240;
      try
      {
      // The inner try applies the FileNotFoundException fallback only to opening the jar. The same
      // exception thrown while reading entries propagates to the caller.
      try
      {
        if (!direct) {
            jarStream =  getFromStream(st, jarLoc);
        }
        else
        {
            File jarFile = new File(jarLoc);
            if (jarFile.exists())
            {               
                jarStream = new FileInputStream(jarFile);
            }
            else {
                    
                    jarStream = sc.getResourceAsStream(jarLoc);
                    if (jarStream == null)
                    {
                        File f = new File(jarLoc);
                        if (f.isFile()) {
                            jarStream = new FileInputStream(f);
                        } else {
                            JspMessages.logInternalError("The path, " +jarLoc +", should not be a directory!", new RuntimeException());
                        }
                    }
                    
                
            }
            
            
        }

      }
      catch (FileNotFoundException e)
      {
        return v;
      }

	  if (jarStream != null) {// this can be null if we obtain a direct one and the application refers to a file that doesn't exist.
		  zipStream = new ZipInputStream(jarStream);
                  
		  ZipEntry entry = null;
		  do 
		  {
		    entry = zipStream.getNextEntry();
		    if (entry != null)
		    {
		      String entryName = entry.getName();
		      if (entryName.startsWith("META-INF/") &&
		         (entryName.endsWith(".tld") || entryName.endsWith(".TLD") ||
                          entryName.endsWith(".otld") ))
		      {
		        docStream = zipStream;
		        
		        int result = -1;
		        
		        ByteArrayOutputStream bufOut = new ByteArrayOutputStream(TLD_BUF_SIZE);
		        // ZipInputStream.available() returns 1 until the current entry is exhausted, so
		        // this copy takes exactly the current entry's bytes.
		        copyFromInToOut(docStream, bufOut, TLD_BUF_SIZE);
		    
		        v.addElement(bufOut.toByteArray());
		    
		        tldNames.addElement(entry.getName());
		        
		      }
		      else
		      {
		    
		        zipStream.closeEntry();
		      }
		    }
		  }
		  while (entry != null);
	  }
        return v;
      }
      finally 
      {
        if (docStream != null) 
            docStream.close();
        if (zipStream != null)
            zipStream.close();
        if (jarStream != null)
            jarStream.close();
      }
    }

    /**
     * Variant without the ServletContext fallback. A direct path that cannot be opened returns an
     * empty Vector, and a non-direct path is read from the provider's stream.
     */
    private static Vector getMultiTLDDocBufFromOneJarSlow(JspParseState st, String jarLoc, boolean direct, Vector tldNames)
      throws FileNotFoundException, IOException, ZipException
    {
      Vector v = new Vector();    
      InputStream docStream = null;
      InputStream jarStream = null;
      ZipInputStream zipStream = null;
      int TLD_BUF_SIZE = 10240;
      try
      {
        if (!direct) {
            jarStream =  getFromStream(st, jarLoc);
        }
        else
        {
            try
            {
                jarStream = new FileInputStream(jarLoc);
            }
            catch (FileNotFoundException e)
            {
                return v;
            }
        }
        zipStream = new ZipInputStream(jarStream);
        
        ZipEntry entry = null;
        do 
        {
          entry = zipStream.getNextEntry();
          if (entry != null)
          {
            String entryName = entry.getName();
            if (entryName.startsWith("META-INF/") &&
               (entryName.endsWith(".tld") || entryName.endsWith(".TLD") ||
                entryName.endsWith(".otld") ))
            {
              docStream = zipStream;
              
              int result = -1;
              
              ByteArrayOutputStream bufOut = new ByteArrayOutputStream(TLD_BUF_SIZE);
              copyFromInToOut(docStream, bufOut, TLD_BUF_SIZE);
          
              v.addElement(bufOut.toByteArray());
          
              tldNames.addElement(entry.getName());
              
            }
            else
            {
          
              zipStream.closeEntry();
            }
          }
        }
        while (entry != null);
        
        return v;
    
      }
      finally 
      {
        if (docStream != null) 
            docStream.close();
        if (zipStream != null)
            zipStream.close();
        if (jarStream != null)
            jarStream.close();
      }
    }

    /**
     * Scans two jar lists without the global cache. It first reads the jars under /WEB-INF/lib
     * through the resource provider. It then reads directly from the file system the jars in the
     * computed well-known directory, plus the container's library jars when useContainerTaglibs is
     * set.
     */
    private static void scanWebLibJarsTLD(JspParseState st, ServletContext sc)
      throws FileNotFoundException, IOException, ZipException, 
             XMLParseException, SAXException, IllegalAccessException, JspParseException,
             ClassNotFoundException, InstantiationException
    {
      String[] webJarFiles = XMLUtil.listClassRepositories(st);
      scanJarListTLD(st, webJarFiles, false, sc, false);
      
      webJarFiles = XMLUtil.listDirectJarFiles(st.parms.getComputedWellKnownTLDJarDir(), st.parms.useContainerTaglibs);
      scanJarListTLD(st, webJarFiles, true, sc, false);
    }

    /**
     * Builds a placeholder OracleTagLibraryInfo with every constructor argument null, carrying the
     * failure as its error message. The bundle text for key receives filename as {0} and jarName
     * as {1}, followed by the exception's message and toString.
     */
    protected static OracleTagLibraryInfo 
    saveTagLibException(JspParseState st, String key,
                        String filename, String jarName, Throwable t)
    {
        String msg = MessageFormat.format(msgs.getString(key), new Object[]{filename, jarName});
        OracleTagLibraryInfo tlib = new OracleTagLibraryInfo(null, null, null, null, null, null, null);
        tlib.setErrMsg(new JspParseException(st, msg + " " + t.getMessage() + " " + t.toString()));
        return tlib;
    }

    /**
     * Parses each TLD file found under WEB-INF of the repository root, skipping the classes, lib
     * and tags directories. Each result is recorded in the CachedConfigTable under its
     * slash-normalized path and its reliable URN. A TLD that fails to load is still stored as an
     * error placeholder, so a lookup finds the error rather than nothing.
     */
    private static void scanWebFilesTLD(JspParseState st)
    throws JspParseException,IOException
    {
        String temp = null;
        
        List tldList = new ArrayList();
        JspResourceProvider resProvider = st.parms.resourceProvider;
        String resRoot = resProvider.getRepositoryRoot();
        
        // The root is joined with WEB-INF without a separator, so resRoot must end with one for
        // this to name its WEB-INF directory.
        getWebINFTLDs(tldList,resRoot, resRoot + "WEB-INF" );
        
        if((tldList != null) && (!tldList.isEmpty())) 
        {
          for ( int i = 0; i < tldList.size(); i++ )
          {
            OracleTagLibraryInfo tlib = null;
            try 
            {
                // Backslashes become slashes, so the provider receives a resource path. temp also
                // becomes the overriding location below.
                temp = ( (String) tldList.get(i) ).replace('\\','/');
                byte[] buf = getTLDDocBuf(st, temp);
                Object result[] = getTLDDoc(st, buf);
                Document doc = (Document)result[0];
                Integer tldVersion = (Integer)result[1];
                String tldFileName = (String)tldList.get(i);
                tlib = domDocToTagLib(null, null, doc, tldVersion, 
                                         st, null, tldFileName);
            } 
            catch (Exception e)
            {
                tlib = saveTagLibException(st, "tld_in_dir", (String)tldList.get(i), null, e);
            }
            // temp holds this iteration's path even after a failure, because it is assigned before
            // anything that can throw.
            tlib.overridingLocation = temp;
            tlib.direct = false;
            if (st.parms.cachedConfigTable != null)
            {
              st.parms.cachedConfigTable.setConfigObject(temp, tlib, st);
              String reliableURN = tlib.getReliableURN();
              if(reliableURN != null)
              {
                // Oracle-specific .otld files get a distinct URN
                if (temp.endsWith(".otld"))
                  reliableURN = reliableURN+"_oracle";
                st.parms.cachedConfigTable.setConfigObject(reliableURN, tlib, temp,false, st);
              }
            }
          }
        }            
    }

    /**
     * Returns the container's standard library jar names first when useContainerTaglibs is true.
     * Then it adds each .jar or .zip file directly inside directLoc, joined with File.separator,
     * so /opt/tlds with a.jar gives /opt/tlds/a.jar. A missing or unreadable directory adds
     * nothing.
     */
    public static String[] listDirectJarFiles(String directLoc, boolean useContainerTaglibs)
    {
        ArrayList al = new ArrayList();
        
        if (useContainerTaglibs)
        {
            al.add(JspUtils.getJSTLJarName(1));
            al.add(JspUtils.getJSTLJarName(2));
            al.add(JspUtils.getJSFJarName(1));
            al.add(JspUtils.getJSFJarName(2));
        }
        
        File f = new File(directLoc);
        if (f.exists())
        {
            String l1[] = f.list();
            if (l1 != null)
            {
                for (int i = 0; i < l1.length; i++)
                {
                    if (isJarFile(l1[i]))
                        al.add(directLoc+File.separator+l1[i]);
                }
            }
        }
        
        return (String[]) al.toArray(new String[al.size()]);
    }
    
    /**
     * Cache of jar scans shared by every parse state, keyed by the jar path given to
     * scanJarListTLD and holding Object[]{buffers, names}. It may be null, and globalCacheEnabled
     * reports whether it is set.
     */
    private static WeakExpiringCache tldCache = TLDGlobalCacheProvider.getInstance();

    protected static boolean globalCacheEnabled()
    {
      return tldCache != null;
    }
    
    /**
     * For each jar, takes the TLD buffers and names from the global cache or by scanning, then
     * parses and converts each TLD and stores it in the CachedConfigTable. The cache holds raw
     * bytes, so each call still parses them; a cache hit saves only reading the jar.
     */
    private static void scanJarListTLD(JspParseState st, String [] files, boolean direct, ServletContext sc, boolean useGlobalCache) 
    throws FileNotFoundException, IOException, ZipException, XMLParseException, SAXException,
           IllegalAccessException, JspParseException, ClassNotFoundException, InstantiationException
    {
        if ((files == null) || (files.length == 0)) return;

        for (int i = 0; i < files.length; i++)
        {
            Vector v;
            Vector tldNames;
            if (useGlobalCache && (tldCache != null))
            {
              Object[] entry = (Object[])tldCache.get(files[i]);
              if (entry != null)
              {
                // found in the global cache
                v = (Vector)entry[0];
                tldNames = (Vector)entry[1];
                JspMessages.infoFoundJarGlobalCache(files[i], tldNames.toString());
              } else
              {
                // not cached yet: scan the jar and cache the result
                tldNames = new Vector();
                v = getMultiTLDDocBufFromOneJar(st, files[i], direct, tldNames,sc);
                JspMessages.infoAddingJarGlobalCache(files[i], tldNames.toString());
                // An empty scan result is cached as well, so a jar without TLDs is not read again
                // while the entry lasts.
                tldCache.put(files[i], new Object[]{v, tldNames});
              }
            } else // global cache not used
            {
              tldNames = new Vector();
              v = getMultiTLDDocBufFromOneJar(st, files[i], direct, tldNames,sc);
            }
            for (int j = 0; j < v.size(); j++)
            {
              byte[] buf = (byte[])v.elementAt(j);
              OracleTagLibraryInfo tlib = null;
              try 
              {
                Object[] result = getTLDDoc(st, buf);
                Document doc = (Document)result[0];
                Integer tldVersion = (Integer)result[1];
                String tldFileName = (String)tldNames.elementAt(j);
                tlib = domDocToTagLib(null, null, doc, tldVersion, 
                                         st, files[i], tldFileName);
              }
              catch (StandardTagLibIncludedException ie)
              {
                  // If a standard library is found in a /WEB-INF/lib jar while the container
                  // supplies its own, processing of this jar ends. The remaining TLDs in it are
                  // skipped and nothing is stored for the TLD that threw, and the scan moves on to
                  // the next jar.
                  break;
              }
              catch (Exception e)
              {
                tlib = saveTagLibException(st, "tld_in_jar", (String)tldNames.elementAt(j), files[i], e);
              }
              // we cache regardless whether we save the tld or not this is because we need to set reliable urn.
              tlib.overridingLocation = files[i];
              // tlib.direct is what identifyWebXMLTLDListeners checks later, to handle only
              // libraries that were read directly.
              tlib.direct = direct;
              
              if (st.parms.cachedConfigTable != null)
              {
                // Only jars read through the provider are keyed by their path. Direct jars can be
                // reached only through their reliable URN.
                if (!direct) st.parms.cachedConfigTable.setConfigObject(files[i],tlib,st);
                String reliableURN = tlib.getReliableURN();
                if(reliableURN != null) 
                {
                  // Oracle-specific .otld files get a distinct URN
                  if (((String)tldNames.elementAt(j)).endsWith(".otld"))
                     reliableURN = reliableURN+"_oracle";
                  st.parms.cachedConfigTable.setConfigObject(reliableURN, tlib, files[i],direct, st);
                }
              }
            }
        }
    }
    
    protected static Object[] getTLDDoc(JspParseState st, byte [] buf)
    throws FileNotFoundException, IOException, SAXException, XMLParseException, ZipException
    {
        return getTLDDoc(st,buf,false);
    }

    /**
     * Parses the stream once without validation, only to see whether a doctype is present. That
     * parse reads the stream, so callers pass a separate stream over the same data.
     */
    private static int getValidationMode(InputStream docStream) throws IOException, SAXException {
        Document doc = getDocumentNoValidation(docStream);
        // no doctype: schema validation, otherwise DTD validation
        if (doc.getDoctype() == null) {
            return 3;
        }
        return 2;
    }
        
    /**
     * Parses the buffered TLD and classifies its version, returning Object[]{Document, Integer}.
     * The version starts as 1.1 and changes only for a recognized doctype or a version attribute.
     * A TLD with an unrecognized doctype, or with neither a doctype nor a version attribute,
     * therefore stays 1.1.
     */
    private static Object[] getTLDDoc(JspParseState st, byte [] buf, boolean debugMode)
    throws FileNotFoundException, IOException, SAXException, XMLParseException, ZipException
    {

        ByteArrayInputStream docStream = null;
        InputStream tmpDocStream = null;
  
        try
        {
            docStream = new ByteArrayInputStream(buf);
            
            DOMParser parser = new DOMParser();
            parser.setDebugMode (debugMode);
            parser.showWarnings(true);

            // first pass, figure out the version correctly then use the corresponding parsing mode for further parsing
            
            if (!st.parms.validateXML())
            {
                parser.setValidationMode(0);
            }
            else
            {
                // A second stream over the same bytes is needed, because getValidationMode reads
                // its input to the end.
                tmpDocStream = new ByteArrayInputStream(buf);
                parser.setValidationMode(getValidationMode(tmpDocStream));
            }
            
            if (BaseEntityResolverUtil.getConfiguredEntityResolver() == null)
                BaseEntityResolverUtil.initDefault();
            parser.setEntityResolver(BaseEntityResolverUtil.getConfiguredEntityResolver());
            
            parser.parse (docStream);
            Document doc = parser.getDocument();

 
            Integer tldVersion = JSP_11_TLD;
     
            String systemId = getSystemId(doc);
            String publicId = getPublicId(doc);
       
            // No doctype: a schema based TLD 2.0 (or 2.1)
            if(systemId == null && publicId == null)
            {
              // For example, a version attribute of " 2.1 " is trimmed and gives JSP_21_TLD, while
              // 3.0 gives JSP_20_TLD plus a warning.
              Node n = doc.getDocumentElement().getAttributes().getNamedItem("version");
              if (n != null)
              {
                String xsdVersion = n.getNodeValue();
                xsdVersion = xsdVersion.trim();
                if(xsdVersion.equals("2.0"))
                    tldVersion = JSP_20_TLD;
                else
                if(xsdVersion.equals("2.1"))
                    tldVersion = JSP_21_TLD;
                else{
                    // Unknown version .. default to 2.0
                    tldVersion = JSP_20_TLD;
                    JspMessages.warningInvalidTldVersion(xsdVersion);
                }
              }
            }
            else
            {

              // The 1.1 check runs first, and a doctype that matches neither check leaves the
              // default of 1.1.
              if (isDoctype(publicId, JSP_11_DOCTYPE_PUBLICID, systemId, "web-jsptaglibrary_1_1.dtd"))
              {
                tldVersion = JSP_11_TLD;
              }
              else
              {
                if (isDoctype(publicId, JSP_12_DOCTYPE_PUBLICID, systemId, "web-jsptaglibrary_1_2.dtd"))
                {
                  tldVersion = JSP_12_TLD;
                }
              }
            }            
            return new Object[]{doc, tldVersion};
        }
        finally 
        {
            if (docStream != null) 
                docStream.close();
            if(tmpDocStream != null) 
                tmpDocStream.close();
        }
    }

    /**
     * Adds an include dependency using the last-modified time of the TLD source. For a
     * provider-read jar that source is the overriding location, for a direct jar nothing is added,
     * and the uri itself is used when no overriding location is set. The tlib is returned
     * unchanged.
     */
    private static OracleTagLibraryInfo fixTagLibFromScannedJar(OracleTagLibraryInfo tlib, 
                                                                String prefix, 
                                                                String uri, 
                                                                JspParseState st)
        throws FileNotFoundException,IOException
    {
        if (tlib.overridingLocation != null)
        {
          if (!tlib.direct) 
             st.addIncludeDependency(tlib.overridingLocation, getLastModified(st, tlib.overridingLocation));
        }
        else
        {
        	st.addIncludeDependency(uri, getLastModified(st, uri));
        }
        return tlib;
    }
    
    /**
     * Resolves a taglib location to an OracleTagLibraryInfo, and loads the TLD directly when there
     * is no CachedConfigTable. With a TLD cache, the table is first filled with all TLDs, then
     * looked up, and a miss is loaded or scanned. When isConfigTableLoadedByJdev() is true, only a
     * lookup is made. Otherwise a miss is loaded from the TLD or jar, and a hit has its include
     * dependency recorded.
     */
    public static OracleTagLibraryInfo getTagLib(
                                                String prefix,
                                                String uri, 
                                                String loc, 
                                                JspParseState st,
                                                String originalUri)
    throws JspParseException //(JspParseException are saved in the state and returned)
    {
        OracleTagLibraryInfo tlib=null;
        if (st.parms.cachedConfigTable != null)
        {
            try
            {
                // With a TLD cache, make sure the cached configuration
                // table holds all TLDs before looking up the location.
                if (st.parms.tldCache != null)
                {
                  boolean reloadCachedConfigTable = st.parms.tldCache.getReloadNeeded();
                  // The marker entry, stored below under TLDCACHEINITIALIZED, shows that the table
                  // has been filled. loadAllTlds therefore runs again only for a table without the
                  // marker or when a reload is requested.
                  if (!st.parms.cachedConfigTable.containsClass("oracle.jsp.parse.tldcache.TldCacheInitializedMarker") || reloadCachedConfigTable)
                  {
                    JspMessages.fineLoadingCacheConfigTable();
                    // loadAllTlds returns the table to use from now on, and that table replaces
                    // the one held by the parms.
                    st.parms.cachedConfigTable = (CachedConfigTable)st.parms.tldCache.loadAllTlds(st.parms.cachedConfigTable, st); 
                    st.parms.cachedConfigTable.setConfigObject("TLDCACHEINITIALIZED",new TldCacheInitializedMarker(),"/WEB-INF",false, st);
                    if (reloadCachedConfigTable) st.parms.tldCache.setReloadNeeded(false);
                  }
                  // Get the tlib from the recently loaded cached config table
                  tlib = (OracleTagLibraryInfo)st.parms.cachedConfigTable.getConfigObject(loc, OracleTagLibraryInfo.class, st);
                  // If the location is not present in the cached config table,
                  // try to load it directly from the TLD or jar
                  if (tlib == null && !loc.startsWith("http://") && (loc.endsWith(".tld") || loc.endsWith(".jar"))) 
                  {
                    checkValidTldLocation(st, loc);
                    tlib = loadTagLibFromTLD(prefix, uri, loc, st, originalUri);                    
                  }
                  
                  if((!st.parms.inOc4j) && st.parms.hasAdditionalAppTagLibs()) // not done in the oc4j environment
                  {
                    // When expanded TLD search is on and assertions are enabled, reaching this
                    // scan counts as an error.
                    if (JspServlet.getCurrentInstance().isExpandedTLDSearch && !assertionsOff)
                    {
                        throw new java.lang.AssertionError("<JD unexpected tld scan");
                    }
                    // The additional jars are scanned directly with no ServletContext, and the
                    // second lookup replaces any tlib found above, possibly with null.
                    scanJarListTLD(st, st.parms.getAdditionalAppTaglibs(), true, null, globalCacheEnabled());
                    tlib = (OracleTagLibraryInfo) st.parms.cachedConfigTable.getConfigObject(loc, OracleTagLibraryInfo.class, st);
                  }
                  // When no library is found and the namespace may not be a plain one, a parse
                  // error is raised. null is returned if throwParseException says to stop;
                  // otherwise the null tlib is returned.
                  if (tlib == null && !JspUtils.allowNonTaglibNamespace(st, originalUri))
                  {
                      if (st.throwParseException(new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tld_namespace") ,
                                                                                             new Object[]{loc}))))
                          return null;
                  }
                  if (tlib != null) tlib.setPrefixAndUri(prefix, uri);
                  return tlib;
                }
                else if (st.parms.isConfigTableLoadedByJdev())
                {
                    tlib = (OracleTagLibraryInfo)st.parms.cachedConfigTable.getConfigObject(loc, OracleTagLibraryInfo.class, st);
                  
                    if (tlib == null)
                    {
                        if (!JspUtils.allowNonTaglibNamespace(st, originalUri))
                        {
                            if (st.throwParseException(new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tld_namespace") ,
                                                                                                   new Object[]{loc}))))
                            return null;
                        }
                    }
                    if (tlib != null) tlib.setPrefixAndUri(prefix, uri);
                    return tlib;
                }
                else
                {
                    tlib = (OracleTagLibraryInfo)st.parms.cachedConfigTable.getConfigObject(loc, OracleTagLibraryInfo.class, st);
                  
                    if (tlib == null)
                    {
                      if(  loc.startsWith("http://") 
                           && !JspUtils.allowNonTaglibNamespace(st, originalUri) )
                      {
                         if(loc.indexOf("_oracle") != -1)
                         {
                             return null; 
                         }
                         if (st.throwParseException(new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tld_namespace") ,
                                                                                                   new Object[]{loc}))))
                         return null;
                      }
                      // checkValidTldLocation runs before loading, so a .tld under /WEB-INF/lib or
                      // /WEB-INF/classes can be refused before it is read.
                      checkValidTldLocation(st, loc);                                                         
                      tlib = loadTagLibFromTLD(prefix, uri, loc, st, originalUri);
                    }
                    else
                    {
                        // A hit in this mode skips setPrefixAndUri and only records its include
                        // dependency.
                        return fixTagLibFromScannedJar(tlib, prefix, uri, st);
                    }
                }
            }
            catch (JspParseException jpe)
            {
                // Failures from every branch end here. If throwParseException does not stop, the
                // method falls through and returns whatever tlib was assigned, possibly null.
                if (st.throwParseException(jpe))
                    return null;
            }
            catch (Exception e)
            {
                if (st.throwParseException(new JspParseException(st, e)))
                    return null;
            }
        }
        else
        {
            tlib = loadTagLibFromTLD(prefix, uri, loc, st, originalUri);
        }

        return tlib;
    }
    
    /**
     * Fills cachedConfigTable, through a throwaway parse state over repRoot, from these sources in
     * turn: additional application taglib jars, TLD files under WEB-INF, and jars on the finder
     * class path. Next come either the WEB-INF/lib and well-known jars or, when WASRuntime has an
     * instance, its shared library and plugin locations. The GFRuntime well-known locations come
     * last. Every scan writes into the same table.
     */
    public static void buildCachecConfigTable(String[] additionalTagLibs, String repRoot, ClassLoader cl
                                              ,CachedConfigTable cachedConfigTable, ServletContext  sc) 
    throws IOException, XMLParseException, SAXException, IllegalAccessException, JspParseException,
           ClassNotFoundException, InstantiationException
    {
        JspParseState st = XMLUtil.initializeJspDummyParseState(repRoot, cl,
                                                                cachedConfigTable,
                                                                sc);
        
        if (additionalTagLibs != null)
          st.parms.setAdditionalAppTaglibs(additionalTagLibs);
        
        if (st.parms.hasAdditionalAppTagLibs())
        {
          scanJarListTLD(st,st.parms.getAdditionalAppTaglibs(), true, sc, globalCacheEnabled());
        }
        
        // must scan TLD files under WEB-INF
        scanWebFilesTLD(st);
        
        // Must scan TLDs referenced in manifest META-INF files
        if (finderClassPathAvailable()) {
            // With expanded TLD search the repositories are /WEB-INF/ resource paths read through
            // the provider, so direct is false. Otherwise they are file system paths, which are
            // read directly.
            scanJarListTLD(st, XMLUtil.listClassRepositoriesFromFinderClassPath(), !JspServlet.getCurrentInstance().isExpandedTLDSearch , sc, globalCacheEnabled());
        }
        
        // must scan TLDs referenced in the shared library
        WASRuntime wasRuntime = WASRuntime.getInstance(st.parms.resourceProvider.getRepositoryRoot());
        if (wasRuntime == null) {
            scanWebLibJarsTLD(st, sc);            
        } else {        
            scanJarListTLD(st, wasRuntime.getSharedLibraryLocations(), true, sc, globalCacheEnabled());        
            scanJarListTLD(st, wasRuntime.getPlugginsWithTldLocations(), true, sc, globalCacheEnabled());
        }

        
        // Must Scan container known jars (this may be intersecting with the above)
        GFRuntime gfRuntime = GFRuntime.getInstance();
        if (gfRuntime != null)
        {
            scanJarListTLD(st, gfRuntime.getWellKnownTLDLocations(), true, sc, globalCacheEnabled());
        }        
    }
    
    /**
     * Rejects a .tld path containing /WEB-INF/classes or /WEB-INF/lib when there is no TLD cache,
     * or when the cache's search level, ignoring sign, is standard or resource. Backslashes are
     * normalized first, so app\WEB-INF\lib\x.tld counts too. A .jar location, or a .tld anywhere
     * else, passes.
     */
    private static void checkValidTldLocation(JspParseState st, String loc) throws JspParseException
    {
        String temp = loc.replace('\\','/');
        if (temp.endsWith(".tld") && (temp.indexOf("/WEB-INF/classes") != -1 || temp.indexOf("/WEB-INF/lib") != -1))
        {
            if( (st.parms.tldCache == null) ||
                (st.parms.tldCache != null && 
                  (java.lang.Math.abs(st.parms.tldCache.getSearchLevel()) == TLD_CACHE_LEVEL_STANDARD
                    || java.lang.Math.abs(st.parms.tldCache.getSearchLevel()) == 
                      TLD_CACHE_LEVEL_RESOURCE))
              )
            {
                if (st.throwParseException(new JspParseException(st, MessageFormat.format(msgs.getString("tld_in_webinf_lib_or_classes"), 
                                                                                       new Object[]{loc}))))
                  return;
            }
        }
    }

    //
    // Build tag file -------------------------------------------------------------------------
    //
    protected static OracleTagLibraryInfo buildImplicitTagFileTLDs(String prefix, String loc, JspParseState st)
    throws JspParseException
    {
      // Builds the implicit library of a tag directory such as /WEB-INF/tags/util. It checks the
      // directory and returns the cached result when there is one. Otherwise the .tag and .tagx
      // files directly inside the directory become tag files, and the result is cached.
      // Subdirectories are not searched.
      try 
      {
        File f = new File(st.parms.resourceProvider.translateToAbsolutePath(loc));
        // A missing path, or a path naming a plain file, is reported with nonexistent_tagdir.
        if (!f.exists() || !f.isDirectory())
        {
          // Make sure that the directory exists
            if (st.throwParseException(new JspParseException(st, MessageFormat.format(msgs.getString("nonexistent_tagdir"),new Object[]{ loc}))))
                return null;
        }
        
        // first collect all *.tag and *.tagx
        ArrayList tagfiles = new ArrayList();
        // The directory check above runs first, so a cached entry is not returned once its
        // directory is gone.
        if (st.parms.cachedConfigTable != null)
        {
          // For example, the key is "__tagdir:/WEB-INF/tags/util". A cached entry is returned
          // before the directory is listed again, while the directory is unchanged.
          Object o = st.parms.cachedConfigTable.getConfigObject(TAGDIR_CACHE_PREFIX+loc, OracleTagLibraryInfo.class, st);
          if (o != null)
          {
            // use cached OracleTagLibraryInfo
            return (OracleTagLibraryInfo)o;
          }
        }
        
        // Only file names are kept, not paths; tagListToTagLib prefixes each with loc.
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].getName().endsWith(".tag")||files[i].getName().endsWith(".tagx"))
          {
                tagfiles.add(files[i].getName());
          }
        }
        OracleTagLibraryInfo tlib = tagListToTagLib(prefix, loc, tagfiles, st);
        if (st.parms.cachedConfigTable != null)
          st.parms.cachedConfigTable.setConfigObject(TAGDIR_CACHE_PREFIX+loc, tlib, loc, false, st);
        return tlib; 
      }
      catch (IOException io)
      {
          // The path is translated again to tell a missing location, reported as
          // invalid_tagfile_loc, apart from any other I/O failure.
          File f = new File(st.parms.resourceProvider.translateToAbsolutePath(loc));
          if (!f.exists())
          {
              if (st.throwParseException(new JspParseException(st, 
                                                               MessageFormat.format(msgs.getString("invalid_tagfile_loc"),
                                                                                    new Object[]{ loc}))))
                  return null;
          }
          else
          {
              if (st.throwParseException(new JspParseException(st, io)))
                  return null;
          }
      } 
        catch (Exception e)
        {
            if (st.throwParseException(new JspParseException(st, e)))
                return null;
        }
      
      return null;
    }
    
    /**
     * Reads, parses and converts one TLD, or the META-INF/taglib.tld of a .jar. The result is
     * cached under its slash-normalized path and its reliable URN, and an include dependency on
     * loc is added. A conversion failure that is not a JspParseException returns null silently
     * when the namespace may be a plain one, or when loc names an .otld file or ends with the URN
     * suffix given to such files.
     */
    private static OracleTagLibraryInfo loadTagLibFromTLD(String prefix, String uri, String loc, JspParseState st, String originalUri)
    throws JspParseException
    {
        OracleTagLibraryInfo tlib=null;
        String temp= loc.replace('\\','/');
        try 
        {
            byte[] buf = getTLDDocBuf(st, temp);
            Object result[] = getTLDDoc(st, buf);
            Document doc = (Document)result[0];
            Integer tldVersion = (Integer)result[1];
            // jarName is passed only for a .jar location, so the library records a jar only when
            // it was loaded from one.
            tlib = domDocToTagLib(prefix, uri, doc, tldVersion, 
                                     st, 
                                     loc.endsWith(".jar") ? loc : null,
                                     temp);

            // The overriding location is kept only when the TLD was reached through a mapping,
            // that is, when loc differs from uri.
            if (!loc.equals(uri))
                tlib.overridingLocation = temp;

            if (st.parms.cachedConfigTable != null)
            {
                st.parms.cachedConfigTable.setConfigObject(temp, tlib, st);
                if (tlib.getReliableURN() != null)
                    st.parms.cachedConfigTable.setConfigObject(tlib.getReliableURN(), tlib, temp, false, st);
            }
            // The dependency uses loc before normalization, and getLastModified resolves it
            // against the page path.
            st.addIncludeDependency(loc, getLastModified(st, loc));
            return tlib;
        }
    
        catch (JspParseException jpe)
        {
            if (st.throwParseException(jpe))
                return null;
        }
        catch (Exception e)
        {
           if (JspUtils.allowNonTaglibNamespace(st, originalUri))
             return null;
           if(loc.endsWith(".otld") || loc.endsWith("_oracle"))
             return null;
                      
           if (st.throwParseException(new JspParseException(st, e)))
              return null;
        }

        return null;
    }
   
    /**
     * Builds the implicit library of a tag directory. The short name is tags for /WEB-INF/tags/;
     * otherwise it is the path after /WEB-INF/tags with slashes turned into dashes, so
     * /WEB-INF/tags/util/ gives -util-. The versions default to 1.0 and 2.0 unless implicit.tld
     * overrides them. Each file becomes a TagFileInfo named without its extension, so hello.tag
     * becomes hello at /WEB-INF/tags/util/hello.tag.
     */
    protected static OracleTagLibraryInfo tagListToTagLib(String prefix, String loc, ArrayList al, JspParseState st)
    throws JspParseException 
    {
      // set defaults
      String tlibVersion = TAG_DEFAULT_TLIBVERSION;
      String jspVersion = TAG_DEFAULT_JSPVERIONS;
      String info = null;
      
      // The trailing slash keeps loc plus a file name a valid path, and it makes the URN end in a
      // slash.
      if (!loc.endsWith("/")) loc = loc + "/";
   
      String urn = loc;
   
      String shortName = null;

      OracleTagLibraryInfo tlib=null;
      // Any loc as long as /WEB-INF/tags/ counts as the root directory. For a longer loc, the
      // substring below requires it to start with /WEB-INF/tags.
      if (loc.length() == "/WEB-INF/tags/".length())
      {
        shortName = "tags";
      }
      else
      {
        shortName = loc.substring("/WEB-INF/tags".length(), loc.length());
        shortName = shortName.replace('/', '-');
      }
      // update tlibVersion and jspVersion from implicit tld if available
      String[] versions = versionsFromImplicitTld(loc, st);

      if (versions != null) 
      {
        if (versions[0] != null) tlibVersion = versions[0];
        if (versions[1] != null) jspVersion = versions[1];
      }
     
      tlib = new OracleTagLibraryInfo(prefix, loc, tlibVersion, jspVersion, shortName, urn, info);
      
      TagFileInfo tagFiles[] = new TagFileInfo[al.size()];
      for (int i = 0; i < al.size(); i++)
      {
        String temp = (String)al.get(i);
        String name = temp.substring(0, temp.lastIndexOf("."));
        String path = loc + temp;
        TagInfo taginfo = null;
                
        // The TagInfo is null at this point; this method does not read the tag files themselves.
        tagFiles[i] = new TagFileInfo(name, path, taginfo);
      }
      tlib.setTagFiles(tagFiles);
      return tlib;
    } // End of tag list to tag lib
    
    /**
     * Returns {tlib-version, jsp version} from implicit.tld in loc, with null for each value that
     * is absent. It returns null when throwParseException stops on an error. The file may only
     * have tlib-version and short-name children, and its version attribute must be at least 2.0.
     */
    private static String[] versionsFromImplicitTld(String loc, JspParseState st)
        throws JspParseException 
    {
      String[] versions = new String[2];
      InputStream is = null;
      Document implicitTld = null;
      
      // A separator is added only when loc does not already end with File.separator.
      String implicit_tld_loc = loc+(loc.endsWith(File.separator) ? "" : File.separator)+IMPLICIT_TLD;
      try
      {
      	is = getFromStream(st, implicit_tld_loc);
      } // The implicit.tld may not be available for a tag library.
      catch (FileNotFoundException fnfe)
      {
   
      }
      catch (IOException ioe)
      {
        if (st.throwParseException(new JspParseException(st, ioe)))
            return null;
      }
      // A stream exists only when implicit.tld was found. Otherwise both versions stay null, and
      // the caller keeps its defaults.
      if (is != null) 
      {
        JspMessages.finerReadingImplicitTld(loc);
        try
        {
          if (st.parms.validateXML())
          {
            implicitTld = XMLUtil.getDocumentValidation(is);
          }
          else 
          {
            implicitTld = XMLUtil.getDocumentNoValidation(is);
          }
        }
        catch (Exception ex)
        {
            if (st.throwParseException(new JspParseException(st, ex)))
              return null;
        }
        finally
        {
          if (is != null)
          {
            try
            {
                is.close();
            }
            catch (Throwable t)
            {
                //ignore
            }
          }
        }
      }
      if (implicitTld != null) 
      {
        Element tld = implicitTld.getDocumentElement();
        // The JSP version comes from the root element's version attribute, and the library version
        // from its tlib-version child.
        versions[1] = tld.getAttribute("version");
        NodeList nodes = tld.getChildNodes();
        if (nodes != null) 
        {
          for (int x = 0; x < nodes.getLength(); x++) 
          {
            Node node = nodes.item(x);
            String nodeName = node.getNodeName();
            String nodeValue = BaseXMLUtils.getStringValue(node);
            if ("tlib-version".equals(nodeName)) 
            {
              versions[0] = nodeValue;
            }
            else 
            if (!"short-name".equals(nodeName))
            {
                // Any other child name is an error. short-name is accepted but ignored, because
                // tagListToTagLib derives the short name from the path.
                String error = 
                  MessageFormat.format(msgs.getString("extra_elem_implicitTld"), 
                                       new Object[]{nodeName, loc});
                if (st.throwParseException(new JspParseException(st, error)))
                    return null;
            }
          }
        }
      }
      // For the implicit tld check that jsp version is >= 2.0 to 
      // avoid going ahead
      if (versions[1] != null)
      {
          // For example, version 1.2 is below 2.0 and is rejected with jsp_version_implicitTld,
          // while 2.0 and 2.1 pass.
          double jspVersionDouble = Double.parseDouble(versions[1]);
          if (jspVersionDouble < MIN_JSPVERSION_IMPLICITTLD)
          {
              String error = MessageFormat.format(msgs.getString("jsp_version_implicitTld"), new Object[]{loc});
              if (st.throwParseException(new JspParseException(st, error)))
                return null;
          }
      }
      return versions;
    }

    /**
     * Obtains the TagInfo for a tag file from the tag file page table when one is set, and from
     * the tag file compiler otherwise, telling either one whether the file uses XML syntax. Any
     * Throwable, including a missing compiler, becomes an invalid OracleTagInfo carrying the
     * error, so these failures are returned rather than thrown.
     */
    protected static TagInfo parseTagFile(JspParseState st, String path, String tagName, 
                                          TagLibraryInfo tlib, String jarName)
    throws JspParseException
    {
  
        TagInfo info = null;

        try 
        { 
            JspPageTable tagFilePageTable = st.parms.tagFilePageTable;
            if (tagFilePageTable != null)
            {
                info = tagFilePageTable.serviceTagFile(tagName, path, tlib, st, jarName,
                                                       isXMLTagFile(path, st));
            }
            else
            {
                TagFileCompiler tagFileCompiler = st.parms.tagFileCompiler;
                if (tagFileCompiler != null)
                {
                    tagFileCompiler.compileTagFile(tagName, path, tlib, st, jarName, 
                                                   isXMLTagFile(path, st));
                    info = tagFileCompiler.getTagInfoValue();
                }
                else
                    throw new Exception(msgs.getString("null_tagfilecompiler"));                    
            }
        }
        catch( Throwable e)
        {
            info = new OracleTagInfo( tagName, 
                                        tlib, true, 
                                        new JspParseException(st, e));
        }            
        return info;
    }
  
    /**
     * Converts a parsed TLD into an OracleTagLibraryInfo in one pass over the root's child
     * elements. Simple elements are stored by name. The library object is created at the first
     * tag, function, tag-file, validator or listener element, from the simple values seen so far,
     * so a short-name or uri placed after the first tag does not reach the constructor. Duplicates
     * and version mismatches are recorded with setErrMsg; only the standard-library case throws.
     */
    protected static OracleTagLibraryInfo domDocToTagLib(String prefix, String uri,
                                                         Document doc, Integer tldVersion, 
                                                         JspParseState st, String jarName,
                                                         String tldFileName)
    throws JspParseException
    {
        Element taglibElem = doc.getDocumentElement();
        
        NodeList nl = taglibElem.getChildNodes();
        int len = nl.getLength();
        OracleTagLibraryInfo tlib = null;
        Hashtable simpleValues = new Hashtable();
        Hashtable tagsTable = new Hashtable();
        Vector tagsVector = new Vector();
        Hashtable functionsTable = new Hashtable();
        Hashtable tagfilesTable = new Hashtable();
        List listenerList = new ArrayList();
    
        tldErrFileNameStr.set(constructTldFileNameStr(st, jarName, tldFileName));
        
        OracleTagLibValidatorInfo validatorInfo = null;
        for (int i = 0; i < len; i++)
        {
            Node n = nl.item(i);
            if (!(n instanceof Element)) continue;
            Element e = (Element)n;
    
            String nodeName = e.getNodeName();
            String nodeValue = getSimpleElemValue(e);
            if (nodeName.equals("tag") ||
                 nodeName.equals("function") ||
                 nodeName.equals("tag-file") ||
                 nodeName.equals("validator") ||
                 nodeName.equals("listener"))
          {
            if (tlib == null)
            {
              // In a 1.1 TLD the element names have no dashes and the description comes from info.
              // Later versions use dashed names and description.
              if (tldVersion.equals(JSP_11_TLD))
                tlib = new OracleTagLibraryInfo(prefix, 
                                          uri, 
                                          (String)simpleValues.get("tlibversion"), 
                                          (String)simpleValues.get("jspversion"), 
                                          (String)simpleValues.get("shortname"), 
                                          (String)simpleValues.get("uri"), 
                                          (String)simpleValues.get("info"));
              else
                tlib = new OracleTagLibraryInfo(prefix,
                                          uri,
                                          (String)simpleValues.get("tlib-version"),
                  /* Beyond 1.2 the version comes from the version attribute
                     of the taglib element. */
                                          (tldVersion.equals(JSP_12_TLD)) ?
                                            (String)simpleValues.get("jsp-version") :
                                              taglibElem.getAttribute("version"),
                                          (String)simpleValues.get("short-name"),
                                          (String)simpleValues.get("uri"),
                                          (String)simpleValues.get("description"));
            }
      
            if (nodeName.equals("tag"))
            {
              TagInfo tag = elemToTagInfo(tlib, e, st, tldVersion);
              // The first tag with a given name is kept and later ones only set an error, so
              // tagsVector keeps document order without duplicates.
              if (tagsTable.get(tag.getTagName()) != null)
              {
                tlib.setErrMsg(new JspParseException(st, MessageFormat.format(msgs.getString("duplicate_tags"), 
                                                              new Object[]{tag.getTagName(), tldErrFileNameStr.get()})));
              } 
              else 
              { 
                tagsTable.put(tag.getTagName(), tag); 
                tagsVector.addElement(tag);
              }
            }
            else if (nodeName.equals("function"))
            {
              // Functions in a 1.1 or 1.2 TLD set an error but are still converted and stored.
              if (tldVersion.equals(JSP_11_TLD) || tldVersion.equals(JSP_12_TLD))
              {
                tlib.setErrMsg(new JspParseException(st,
                                MessageFormat.format(msgs.getString("tld_element_unsupported"),
                                new Object[]{"Functions", tldVersion.equals(JSP_11_TLD) ? "1.1" : "1.2",
                                             tldErrFileNameStr.get()})));
              }
              FunctionInfo func = elemToFunctionInfo(tlib, e, st, tldVersion);
              // Unlike a duplicate tag, a duplicate function replaces the earlier one after the
              // error is set.
              if (functionsTable.get(func.getName()) != null)
              {
                tlib.setErrMsg(new JspParseException(st, MessageFormat.format(msgs.getString("duplicate_functions"),
                                                              new Object[]{func.getName(), tldErrFileNameStr.get()})));
              }
              functionsTable.put(func.getName(), func);
            }
            else if (nodeName.equals("tag-file"))
            {
              if (tldVersion.equals(JSP_11_TLD) || tldVersion.equals(JSP_12_TLD))
              {
                tlib.setErrMsg(new JspParseException(st,
                                MessageFormat.format(msgs.getString("tld_element_unsupported"),
                                new Object[]{"Tag files", tldVersion.equals(JSP_11_TLD) ? "1.1" : "1.2",
                                             tldErrFileNameStr.get()})));
              }
              TagFileInfo tagfile = elemToTagFileInfo(tlib, e, st, tldVersion, jarName);
              if (tagfile != null)
              {
                Object currentEntry = tagfilesTable.get(tagfile.getName());
                // A tag file may not share its name with an earlier tag file or with a tag
                // declared before it; a tag declared later is not compared.
                if (currentEntry != null || tagsTable.get(tagfile.getName()) != null)
                {
                    tlib.setErrMsg(new JspParseException(st,
                                                         MessageFormat.format(msgs.getString("duplicate_tagfile_defs"),
                                                                              new Object[]{tagfile.getName(), tldErrFileNameStr.get()}))); 
                }
                tagfilesTable.put(tagfile.getName(),tagfile);
              }
            }
            else if (nodeName.equals("listener"))
            {
              listenerList.add(elemToListenerClass(e));        
            }
            else if (nodeName.equals("validator"))
            {
              // Only the last validator element is kept.
              validatorInfo = elemToValidator(e);          
            }
          }
          else
          {
            if (nodeValue != null)
            {
              String nvalue = nodeValue.trim();
              // This case arises only for a jar under /WEB-INF/lib/ while useContainerTaglibs is
              // set, and only when the uri equals JSF_URI, JSTL10_URI or JSTL_URI. scanJarListTLD
              // catches the exception and skips the rest of that jar.
              if (nodeName.equals("uri") && jarName != null && jarName.indexOf(WEBLIB_LOC) != -1 && st.parms.useContainerTaglibs &&
                            (nvalue.equals(JSF_URI) || nvalue.equals(JSTL10_URI) || nvalue.equals(JSTL_URI) ))
              {
                  // a standard tag library in WEB-INF/lib while the container provides its own
                  throw new StandardTagLibIncludedException();
              }
              // Values are stored trimmed, and a repeated simple element overwrites the earlier
              // value.
              simpleValues.put(nodeName, nvalue);
            }
          }
        }
    
        // Reached when the TLD declares no tag, function, tag-file, validator or listener, so all
        // simple values are known by now.
        if (tlib == null)
          tlib = new OracleTagLibraryInfo(prefix, uri,
                   (String)simpleValues.get(tldVersion.equals(JSP_11_TLD) ? "tlibversion" : "tlib-version"),
                   tldVersion.equals(JSP_11_TLD) ? (String)simpleValues.get("jspversion") :
                     (tldVersion.equals(JSP_12_TLD) ? (String)simpleValues.get("jsp-version") :
                       taglibElem.getAttribute("version")),
                   (String)simpleValues.get(tldVersion.equals(JSP_11_TLD) ? "shortname" : "short-name"),
                   (String)simpleValues.get("uri"),
                   (String)simpleValues.get(tldVersion.equals(JSP_11_TLD) ? "info" : "description"));

        TagInfo tags[] = new TagInfo[tagsVector.size()];
        
        tagsVector.copyInto(tags); 
        int i=0;
        tlib.setTags(tags);
    
        // Tags keep document order, but functions and tag files come from Hashtable enumeration,
        // so their array order need not follow the document.
        FunctionInfo functions[] = new FunctionInfo[functionsTable.size()]; 
        Enumeration enumerator = functionsTable.elements();
        i=0;
        while (enumerator.hasMoreElements() && i < functions.length)
          functions[i++] = (FunctionInfo)enumerator.nextElement();
        tlib.setFunctions(functions);
       
        TagFileInfo tagfiles[] = new TagFileInfo[tagfilesTable.size()]; 
        enumerator = tagfilesTable.elements();
        i = 0;
        while (enumerator.hasMoreElements() && i < tagfiles.length)
          tagfiles[i++] = (TagFileInfo)enumerator.nextElement();
        tlib.setTagFiles(tagfiles);
       
        tlib.listenerList = listenerList;
        tlib.validatorInfo = validatorInfo;
  
        
        // Get optional tld attributes that must be set explicitly
        tlib.displayName = (String)simpleValues.get("display-name");
        tlib.smallIcon = (String)simpleValues.get("small-icon");
        tlib.largeIcon = (String)simpleValues.get("large-icon");
      
        tlib.setJarName(jarName);
      
        // Validation can only add an error message; it returns the same object.
        tlib = validateTagLibLevelCorrectness(st, tlib, tldVersion);
        
      return tlib;
    }// End of DomDocToTagLib
  
    /**
     * Shortens the TLD and jar paths for messages. A jar under /WEB-INF/lib/ is cut to start
     * there. A jar in the well-known directory loses the part before j2ee, so
     * /opt/j2ee/home/lib/x.jar becomes j2ee/home/lib/x.jar. The TLD name is cut to start at
     * /WEB-INF or /META-INF. For example, META-INF/c.tld in /app/WEB-INF/lib/a.jar gives
     * META-INF/c.tld in /WEB-INF/lib/a.jar.
     */
    private static String constructTldFileNameStr(JspParseState st, String jarName,
                                                  String tldFileName)
    {
        String wellKnownLocStd = st.parms.wellKnownTLDJarLoc.replace('\\','/');
        int pathPrefixLen = 0; 
        if(jarName != null)
          jarName = jarName.replace('\\','/');
        tldFileName = tldFileName.replace('\\','/');
        
        if(wellKnownLocStd.indexOf("/j2ee/") != -1)
          pathPrefixLen = wellKnownLocStd.indexOf("/j2ee/") +1;
        if(jarName != null)
        {
          if(jarName.indexOf(WEBLIB_LOC) != -1)
            jarName = jarName.substring(jarName.indexOf(WEBLIB_LOC));
          if(jarName.indexOf(st.parms.wellKnownTLDJarLoc) != -1)
            jarName = jarName.substring(pathPrefixLen);
        }
        if(tldFileName.indexOf("/WEB-INF")!= -1)
          tldFileName = tldFileName.substring(tldFileName.indexOf("/WEB-INF"));
        if(tldFileName.indexOf("/META-INF") != -1)
          tldFileName = tldFileName.substring(tldFileName.indexOf("/META-INF"));
        return (jarName == null)? tldFileName : tldFileName + " in " + jarName;
    }
    
  // ---------------------------------------------------------------------------------------------------------------------      
  private static OracleTagLibraryInfo validateTagLibLevelCorrectness(JspParseState st, OracleTagLibraryInfo tlib,
                                                                     Integer tldVersion)
  throws JspParseException
  {
       // Checks, stopping at the first failure, that a JSP version is present unless the TLD is
       // 1.1, that it is one of 1.1, 1.2, 2.0 or 2.1, and that the library version and the short
       // name are present. Each failure is set with setErrMsg, and the same tlib is returned.
       // tldVersion is compared with ==, so it must be one of the JSP_*_TLD instances.
       String jspVersion = tlib.getJspVersion();
    
       if ((jspVersion==null || "".equals(jspVersion)) && tldVersion != JSP_11_TLD) 
       {
         // error
         tlib.setErrMsg(new JspParseException(st, MessageFormat.format(msgs.getString("missing_tld_element"),
                                                       new Object[]{"jsp-version", tldErrFileNameStr.get()})));
         return tlib;
       } 
       else if ( jspVersion==null && tldVersion == JSP_11_TLD ||
                 "1.1".equals(jspVersion) || "1.2".equals(jspVersion) ||
                 "2.0".equals(jspVersion) || "2.1".equals(jspVersion)    )
       {
         // Okay
       } 
       else 
       {
         // An empty JSP version in a 1.1 TLD passes the first check and ends up here, as does a
         // listed version such as 2.2.
         tlib.setErrMsg(new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tld_element_value"),
                                                       new Object[]{jspVersion, 
                                                                    tldVersion == JSP_11_TLD ? "jspversion" : "jsp-version", 
                                                                    tldErrFileNameStr.get()})));
         return tlib;
       }
    
       String tlibVersion = tlib.getTlibVersion();
       if (tlibVersion==null) 
       {
         tlib.setErrMsg(new JspParseException(st, MessageFormat.format(msgs.getString("missing_tld_element"),
                                                                                new Object[]{ tldVersion == JSP_11_TLD 
                                                                                                ? "tlibversion" 
                                                                                                : "tlib-version", 
                                                                                              tldErrFileNameStr.get()})));
         return tlib;
       }
    
       if (tlib.getShortName()==null)
       {
         tlib.setErrMsg(new JspParseException(st, MessageFormat.format(msgs.getString("missing_tld_element"),
                                                       new Object[]{tldVersion == JSP_11_TLD ? "shortname" : "short-name", 
                                                                    tldErrFileNameStr.get()})));
         return tlib;
       }
       return tlib;
  }
  // ------------------------------------------------------------------------------------------------------
  private static String elemToListenerClass(Element listenerElement)
  {
    // Reads the first listener-class descendant of the listener element; the others are ignored.
    NodeList nl = listenerElement.getElementsByTagName("listener-class");
    int len = nl.getLength();
    Node n = nl.item(0);
    Element e = (Element)n;
 
    return getSimpleElemValue(e);
  }
  //--------------------------------------------------------------------------------------------------------      
  private static OracleTagLibValidatorInfo elemToValidator(Element validatorElem)
  {
    // Collects init-param children into validatorInfo.initParams, and reads validator-class and
    // description from the other simple children.
    NodeList nl = validatorElem.getChildNodes();
    int len = nl.getLength();
    Hashtable simpleValues = new Hashtable();
    OracleTagLibValidatorInfo validatorInfo = new OracleTagLibValidatorInfo();
      
    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
   
      String nodeName = e.getNodeName();
      String nodeValue = getSimpleElemValue(e);
 
      if (nodeName.equals("init-param"))
      {
        elemAddToInitParams(e, validatorInfo.initParams);
      }
      else if (nodeValue != null)
      {
        simpleValues.put(nodeName, nodeValue.trim());
      }
    }
    
    validatorInfo.validatorClassStr = (String)simpleValues.get("validator-class");
    validatorInfo.description = (String)simpleValues.get("description");

    return validatorInfo;
  } // End of ValidatorInfo
  //-----------------------------------------------------------------------------------------------------------------------  
  private static void elemAddToInitParams(Element paramElem, HashMap map)
  {
    // Adds one name-value pair. If a name or value element repeats, the last non-empty one is
    // used. A missing param-name puts the value under a null key, which HashMap accepts.
    NodeList nl = paramElem.getChildNodes();
    int len = nl.getLength();
    String paramName = null;
    String paramValue = null;
    
    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
    
      String nodeName = e.getNodeName();
      String nodeValue = getSimpleElemValue(e);
      if (nodeName.equals("param-name"))
      {
        if(nodeValue != null)
        {
            paramName = nodeValue.trim();
        }
      }
      else if (nodeName.equals("param-value"))
      {
          if (nodeValue != null)
          {
              paramValue = nodeValue.trim();
          }
      }
    } // end of for
    map.put(paramName, paramValue);
  }
      
  /**
   * Converts one tag element. Problems are collected in jpe, and each later problem overwrites the
   * last, so only the final one survives. When any problem occurred, an OracleTagInfo marked
   * invalid carries it instead of a plain TagInfo. The constructor depends on the TLD version, and
   * for a version other than the four constants the result is null.
   */
  private static TagInfo elemToTagInfo(TagLibraryInfo tlib, Element tagElem, JspParseState st, Integer tldVersion)
  {
    NodeList nl = tagElem.getChildNodes();
    int len = nl.getLength();
    Hashtable simpleValues = new Hashtable();
    TagInfo tag = null;
    Vector attrsList = new Vector();
    Vector varList   = new Vector();
    String tagName = null;
    JspParseException jpe=null;

    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
    
      String nodeName = e.getNodeName();
      String nodeValue = getSimpleElemValue(e);
      // Only the first name child is kept, for messages. The constructor reads name from
      // simpleValues, where the last one wins.
      if ((tagName == null) && "name".equals(nodeName))
      {
        tagName = nodeValue;
      }
      if (nodeName.equals("attribute"))
      {
        TagAttributeInfo attr = elemToAttr(e);
        attrsList.addElement(attr);
      }
      else if (nodeName.equals("variable"))
      {
        TagVariableInfo tvi = null;
        try
        {
            // A variable that fails conversion is left out of varList, and the tag is marked
            // invalid.
            tvi = elemToVar(e, st); 
            varList.addElement(tvi); 
        }
        catch (JspParseException ex)
        {
            jpe = new JspParseException(st,
                                        MessageFormat.format(msgs.getString("invalid_tld_element"),
                                                             new Object[]{"variable", "tag", tagName,
                                                                          tldErrFileNameStr.get(), ex.getMessage()}),
                                        ex);
        }
      }
      else if (nodeName.equals("icon"))
      {
        elemToIcons(e, simpleValues);
      }
      else if (nodeValue != null)
      {
        simpleValues.put(nodeName.trim(), nodeValue.trim());
      }
    }
      
    String teiClassStr;
    if (tldVersion.equals(JSP_11_TLD))
      teiClassStr = (String)simpleValues.get("teiclass");
    else
      teiClassStr = (String)simpleValues.get("tei-class");
    TagExtraInfo tei=null;
    if (teiClassStr != null)
    {
      Class teiClass = null;
      // JspUtils.loadClass signals a class it cannot find by returning null, not by throwing.
      teiClass = JspUtils.loadClass(teiClassStr, st);                                                    
      if (teiClass == null)
      {
        jpe = new JspParseException(st, MessageFormat.format(msgs.getString("tld_class_not_found"), new Object[]{teiClassStr, tagName, tldErrFileNameStr.get()}));
      }
      else
      {
        try
        {
          // newInstance needs an accessible no-argument constructor; any exception it throws is
          // recorded, not thrown.
          tei = (TagExtraInfo)teiClass.newInstance();
        }
        catch (Exception ex)
        {
          jpe = new JspParseException(st, MessageFormat.format(msgs.getString("tld_class_error"), new Object[]{teiClassStr, tagName, tldErrFileNameStr.get()}), ex);
        }
      }
    }

    // set non-string fields
  
    String bodycontent;
    if (tldVersion.equals(JSP_11_TLD))
      bodycontent =  (String)simpleValues.get("bodycontent");
    else
      bodycontent =  (String)simpleValues.get("body-content");
      
    // Compared case-insensitively, so Empty is accepted but kept as written. An absent value
    // defaults to JSP.
    if (bodycontent != null)
    {
      if (!bodycontent.equalsIgnoreCase("JSP") && 
          !bodycontent.equalsIgnoreCase("tagdependent") && 
          !bodycontent.equalsIgnoreCase("empty") &&
          !bodycontent.equalsIgnoreCase("scriptless"))
      {
        jpe = new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tld_body_value"), new Object[]{bodycontent, tagName, tldErrFileNameStr.get()}));
      }
    } 
    else
    {
      bodycontent = "JSP";
    }
  
    TagAttributeInfo attrs[] = new TagAttributeInfo[attrsList.size()];
    attrsList.copyInto(attrs); 
    
    TagVariableInfo tvis[] = new TagVariableInfo[varList.size()];
    varList.copyInto(tvis);
    
    // A 1.1 tag reads tagclass and info. 1.2 adds the display name, icons and variables, and 2.0
    // and 2.1 add dynamic attributes.
    if (tldVersion.equals(JSP_11_TLD))
    {
      if (jpe == null)
        tag = new TagInfo((String)simpleValues.get("name"),
                          (String)simpleValues.get("tagclass"),
                          bodycontent,
                          (String)simpleValues.get("info"),
                          tlib,
                          tei,
                          attrs);
      else
      {
        tag = new OracleTagInfo((String)simpleValues.get("name"),
                          (String)simpleValues.get("tagclass"),
                          bodycontent,
                          (String)simpleValues.get("info"),
                          tlib,
                          tei,
                          attrs);
            ((OracleTagInfo)tag).setErrMsg(jpe);
            ((OracleTagInfo)tag).setInvalid(true);
      } 
      
    }
    else if (tldVersion.equals(JSP_12_TLD))
    {
      if (jpe == null)
        tag = new TagInfo((String)simpleValues.get("name"),
                          (String)simpleValues.get("tag-class"),
                          bodycontent,
                          (String)simpleValues.get("description"),
                          tlib,
                          tei,
                          attrs,
                          (String)simpleValues.get("display-name"),
                          (String)simpleValues.get("small-icon"),
                          (String)simpleValues.get("large-icon"),
                          tvis); 
      else
      {
        tag = new OracleTagInfo((String)simpleValues.get("name"),
                          (String)simpleValues.get("tag-class"),
                          bodycontent,
                          (String)simpleValues.get("description"),
                          tlib,
                          tei,
                          attrs,
                          (String)simpleValues.get("display-name"),
                          (String)simpleValues.get("small-icon"),
                          (String)simpleValues.get("large-icon"),
                          tvis);
        ((OracleTagInfo)tag).setErrMsg(jpe);
        ((OracleTagInfo)tag).setInvalid(true);
      } 
    }
    else if (tldVersion.equals(JSP_20_TLD) || tldVersion.equals(JSP_21_TLD) )
    {
      // Boolean.valueOf is true only for true in any case, so a dynamic-attributes value of yes
      // gives false, unlike convBoolStr.
      if (jpe == null)
        tag = new TagInfo((String)simpleValues.get("name"),
                          (String)simpleValues.get("tag-class"),
                          bodycontent,
                          (String)simpleValues.get("description"),
                          tlib,
                          tei,
                          attrs,
                          (String)simpleValues.get("display-name"),
                          (String)simpleValues.get("small-icon"),
                          (String)simpleValues.get("large-icon"),
                          tvis,
                          Boolean.valueOf((String)simpleValues.get("dynamic-attributes")).booleanValue());
      else
      {
        tag = new OracleTagInfo((String)simpleValues.get("name"),
                          (String)simpleValues.get("tag-class"),
                          bodycontent,
                          (String)simpleValues.get("description"),
                          tlib,
                          tei,
                          attrs,
                          (String)simpleValues.get("display-name"),
                          (String)simpleValues.get("small-icon"),
                          (String)simpleValues.get("large-icon"),
                          tvis,
                          Boolean.valueOf((String)simpleValues.get("dynamic-attributes")).booleanValue());
        ((OracleTagInfo)tag).setErrMsg(jpe);
        ((OracleTagInfo)tag).setInvalid(true);
      } 
    }

    // Links the TagExtraInfo instance to its tag. This is skipped when the class could not be
    // loaded or instantiated.
    if (tei != null) 
      tei.setTagInfo(tag);
  
    return tag;
  } // End of elemToTagInfo  
  // ------------------------------------------------------------------------------------------------------      
  private static FunctionInfo elemToFunctionInfo(TagLibraryInfo tlib, Element functionElem, JspParseState st, Integer tldVersion)
  {
    // Reads the function's simple children. function-signature must contain both an opening and a
    // closing parenthesis, so String f( is rejected while String f() passes. A rejected function
    // becomes an OracleFunctionInfo carrying the error.
    NodeList nl = functionElem.getChildNodes();
    int len = nl.getLength();
    Hashtable simpleValues = new Hashtable();
    FunctionInfo functionInfo = null;
    String funcName = null;
    JspParseException jpe=null;
    
    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
    
      String nodeName = e.getNodeName();
      String nodeValue = getSimpleElemValue(e);
      if ("name".equals(nodeName))
      {
        funcName = nodeValue;
      }
      if (nodeValue != null)
      {
        simpleValues.put(nodeName, nodeValue.trim());
      }
    }
    
    // Check whether function signature contains atleast one ()
    String funcSig = (String)simpleValues.get("function-signature");
    if ((funcSig.indexOf("(") == -1) || (funcSig.indexOf(")") == -1))
    {
        jpe = new JspParseException(st, MessageFormat.format(msgs.getString("invalid_func_signature"), 
                                                             new Object[]{funcName, funcSig, 
                                                                          tldErrFileNameStr.get()}));
    }

    if (jpe == null)
        functionInfo = new FunctionInfo((String)simpleValues.get("name"),
                                        (String)simpleValues.get("function-class"),
                                        (String)simpleValues.get("function-signature"));
    else 
    {
        functionInfo = new OracleFunctionInfo((String)simpleValues.get("name"),
                                        (String)simpleValues.get("function-class"),
                                        (String)simpleValues.get("function-signature"));
        ((OracleFunctionInfo)functionInfo).setErrMsg(jpe);
    }
    return functionInfo;  
  }
  // ------------------------------------------------------------------------------------------------------
  private static TagFileInfo elemToTagFileInfo(TagLibraryInfo tlib, Element tagfileElem, 
					       JspParseState st, Integer tldVersion, String jarName)
  {
        // Builds a TagFileInfo with no TagInfo. A path that fails checkTagFilePath is wrapped in
        // an invalid_tld_element error and returned as an invalid OracleTagFileInfo.
        String tagFileName = null;
        JspParseException jpe=null;
      NodeList nl = tagfileElem.getChildNodes();
      int len = nl.getLength();
      Hashtable simpleValues = new Hashtable();
      TagFileInfo tagfileInfo = null;
      
      for (int i = 0; i < len; i++)
      {
          Node n = nl.item(i);
          if (!(n instanceof Element)) 
              continue;
          Element e = (Element)n;
          
          String nodeName = e.getNodeName();
          String nodeValue = getSimpleElemValue(e);
          if ("name".equals(nodeName))
          {
              tagFileName = nodeValue;
          }
          if (nodeValue != null)
          {
              simpleValues.put(nodeName, nodeValue.trim());
          }
      }
      
      String path = (String) simpleValues.get("path");
      try 
      {
          // check for null, and '.tag' extension
          checkTagFilePath(st, path);
      }
      catch (JspParseException ex)
      {
          jpe = new JspParseException(st,
                                      MessageFormat.format(msgs.getString("invalid_tld_element"),
                                                           new Object[]{"path", "tag-file", tagFileName,
                                                                        tldErrFileNameStr.get(), ex.getMessage()}),
                                      ex);
      }            
      
      if   (jpe == null)    
          tagfileInfo = new TagFileInfo((String)simpleValues.get("name"), 
                                        (String) simpleValues.get("path"),
                                        null);
      else             
      {
          tagfileInfo = new OracleTagFileInfo((String)simpleValues.get("name"), 
                                              (String) simpleValues.get("path"),
                                              null);
          ((OracleTagFileInfo)tagfileInfo).setErrMsg(jpe);
          ((OracleTagFileInfo)tagfileInfo).setInvalid(true);
      } 
      
      return tagfileInfo;
      
  }
  
  /**
   * Checks, in order, that the path is non-empty, that it ends in .tag or .tagx, and that it
   * starts with /WEB-INF/tags or /META-INF/tags. For example, /WEB-INF/tags/a.jsp fails the second
   * check and /tags/a.tag the third. Each failure is logged as a warning before it is thrown.
   */
  private static void checkTagFilePath(JspParseState st, String path) 
  throws JspParseException
  {
    if (path==null || "".equals(path)) 
    {
      JspMessages.warningInvalidTagFilePath(path);
      throw new JspParseException(st, msgs.getString("invalid_tagfile_path_null"));
    }
    else if (!(path.endsWith(".tag") || path.endsWith(".tagx"))) 
    {
      JspMessages.warningInvalidTagFilePath(path);
      throw new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tagfile_path_extension"), new Object[]{path}));
    }
    else if (!(path.startsWith("/WEB-INF/tags") || path.startsWith("/META-INF/tags"))) 
    {
      JspMessages.warningInvalidTagFilePath(path);
      throw new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tagfile_path_start"), new Object[]{path}));
    }
  }

  /**
   * Returns the value of the first type descendant, or java.lang.Object when there is none. An
   * empty type element gives null, which elemToAttr treats as no deferred value.
   */
  private static String getExpectedTypeName(Element e)
  {
    String expectedTypeName = "java.lang.Object";
    NodeList nl = e.getElementsByTagName("type");
    if (nl.getLength()>0) 
    { 
      Node n = nl.item(0);
      if (n instanceof Element)
      {
        Element type = (Element)n;
        expectedTypeName = getSimpleElemValue( type );
        if (expectedTypeName != null)
          expectedTypeName.trim();
      }
    }
    return expectedTypeName;
  }

  /**
   * Same pattern for method-signature, with void method() as the default. An empty element gives
   * null, which elemToAttr treats as no deferred method.
   */
  private static String getMethodSignature(Element e)
  {
    String methodSignature = "void method()";
    NodeList nl = e.getElementsByTagName("method-signature");
    if (nl.getLength()>0) 
    { 
      Node n = nl.item(0);
      if (n instanceof Element)
      {
        Element type = (Element)n;
        methodSignature = getSimpleElemValue( type );
        if (methodSignature != null)
          methodSignature.trim();
      }
    }
    return methodSignature;
  }

  /**
   * Copies only the small-icon and large-icon children, trimmed, into simpleValues, beside the
   * tag's other simple values.
   */
  public static void elemToIcons(Element iconElem, Hashtable simpleValues)
  {
    NodeList nl = iconElem.getChildNodes();
    int len = nl.getLength();
    
    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
      
      String nodeName = e.getNodeName();
      if (!(nodeName.equals("small-icon") || nodeName.equals("large-icon")))
        continue;

      String nodeValue = getSimpleElemValue(e);
      if (nodeValue != null)
      {
        simpleValues.put(nodeName, nodeValue.trim());
      }
    }
  }
  
  /**
   * Converts an attribute element. deferred-value and deferred-method children set the expected
   * type and the method signature, and the other children are simple values. The type becomes
   * java.lang.String unless rtexprvalue is true, and JspFragment whenever fragment is true. So
   * type int with rtexprvalue true stays int, and any type with fragment true becomes JspFragment.
   */
  public static TagAttributeInfo elemToAttr(Element attrElem)
  {
    NodeList nl = attrElem.getChildNodes();
    int len = nl.getLength();
    Hashtable simpleValues = new Hashtable();
    String expectedTypeName = null; // e.g. "java.lang.Object";
    String methodSignature = null;  // e.g. "void method()";
    
    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
    
      String nodeName = e.getNodeName();
      if (nodeName.equals("deferred-value"))
      {
        expectedTypeName = getExpectedTypeName(e);
      }
      else if (nodeName.equals("deferred-method"))
      {
        methodSignature = getMethodSignature(e);
      }
      else
      {
        String nodeValue = getSimpleElemValue(e);
        if (nodeValue != null)
        {
          simpleValues.put(nodeName, nodeValue.trim());
        }
      }
    }

    boolean deferredValue  = expectedTypeName != null;
    boolean deferredMethod = methodSignature != null;
    String name = (String)simpleValues.get("name");
    String description = (String)simpleValues.get("description");
    // When descriptions are not loaded from TLDs, every attribute gets the same placeholder
    // description.
    if(!(JspServlet.isLoadDescriptionFromTLDs() )){
        description = UNAVAILABLE_DESCRIPTION;
    }
    boolean required =
      convBoolStr((String)simpleValues.get("required"), false);
    String type =  (String)simpleValues.get("type");
    boolean rtexprvalue =
      convBoolStr((String)simpleValues.get("rtexprvalue"), false);
    if (!rtexprvalue)
    {
      type = "java.lang.String";
    }
    boolean fragment = 
      convBoolStr((String)simpleValues.get("fragment"), false);
    if (fragment)
    {
      type = "javax.servlet.jsp.tagext.JspFragment";
    }

    return new TagAttributeInfo(name, required, type, rtexprvalue, fragment, 
                                description, deferredValue, deferredMethod, 
                                expectedTypeName, methodSignature);
  }
  
  /**
   * Defaults are scope NESTED, class java.lang.String and declare true. name-given and
   * name-from-attribute are passed as found, and either may be null.
   */
  public static TagVariableInfo elemToVar(Element varElem, JspParseState st)
  throws JspParseException
  {
    NodeList nl = varElem.getChildNodes();
    int len = nl.getLength();
    Hashtable simpleValues = new Hashtable();
    
    for (int i = 0; i < len; i++)
    {
      Node n = nl.item(i);
      if (!(n instanceof Element)) continue;
      Element e = (Element)n;
    
      String nodeName = e.getNodeName();
      String nodeValue = getSimpleElemValue(e);
      if (nodeValue != null)
      {
        simpleValues.put(nodeName, nodeValue.trim());
      }
    }

    // An unknown scope gives -1, which is passed to TagVariableInfo as is.
    int scope = convVarScopeStr((String)simpleValues.get("scope"), st);
    String className = (String)simpleValues.get("variable-class");
    if (className == null) className = "java.lang.String";

    return new TagVariableInfo((String)simpleValues.get("name-given"), 
                               (String)simpleValues.get("name-from-attribute"),
                               className, 
                               convBoolStr((String)simpleValues.get("declare"), true),
                               scope);
  }

  /**
   * Case-insensitive, so at_end maps to AT_END, and null gives NESTED. An unknown value raises a
   * parse error through throwParseException, and -1 is returned in either outcome.
   */
  public static int convVarScopeStr(String scopeStr, JspParseState st)
  throws JspParseException
  {
    if (scopeStr == null) return VariableInfo.NESTED;

    String us = scopeStr.toUpperCase();
      
    if (us.equals("AT_BEGIN")) return VariableInfo.AT_BEGIN;
    else if (us.equals("NESTED")) return VariableInfo.NESTED;
    else if (us.equals("AT_END")) return VariableInfo.AT_END;
    if (st.throwParseException(new JspParseException(st, MessageFormat.format(msgs.getString("invalid_tag_variable_scope"), new Object[]{scopeStr}))))
        return -1;
    else
        return -1;
  }
  
  /**
   * Accepts yes or true and no or false in any case. Anything else, such as 1, gives defaultVal,
   * as does null.
   */
  public static boolean convBoolStr(String boolStr, boolean defaultVal)
  {
    if (boolStr == null) return defaultVal;
    boolStr = boolStr.toLowerCase();
    
    if (boolStr.equals("yes") || boolStr.equals("true"))
      return true;
    else if (boolStr.equals("no") || boolStr.equals("false"))
      return false;
    else
      return defaultVal;
  }
    /**
     *   Misnomer: This is suppose to be initializing the parsestate
     *   for the web-app.
     *
     */
    public static JspParseState initializeJspDummyParseState(String path, 
                                                       ClassLoader appClassLoader, 
		                                       CachedConfigTable cachedConfigTable,
                                                       ServletContext sc)
    {
        // A null path defaults to the root /.
        if(path == null)
        {
            path = "/";
        }
        // No provider is passed; initializeJspDummyParams builds its own resource provider from
        // sc.
        Jsp2JavaParms dummyParams = initializeJspDummyParams(path, 
                                                             appClassLoader,
                                                             null, sc);
        dummyParams.cachedConfigTable = cachedConfigTable;
        dummyParams.xmlStyleSrc = true;
        JspParseState st = new JspParseState(null, dummyParams);
        
        return st;
    }


    /**
     * Builds parameters rooted at realPath: a resource provider over sc, page path /, a fresh
     * CachedConfigTable and the application class loader. The well-known TLD location is replaced
     * only when the JSP servlet has a config and sets that init parameter.
     */
    protected static Jsp2JavaParms initializeJspDummyParams(String realPath, 
                                                            ClassLoader appClassLoader, 
                                                            JspResourceProvider provider,
                                                            ServletContext sc)
    {
        
        
        Jsp2JavaParms params = new Jsp2JavaParms();
        params.resourceProvider = new JspFSServletContextResource(sc);
        params.resourceProvider.init(realPath, "/", "/", null, null, null);
        params.pagePath = "/";
        params.cachedConfigTable = new CachedConfigTable();
        params.classLoader = appClassLoader;
        // the scans made while the JSP servlet starts look in its well-known taglib directory
        JspServlet servlet = JspServlet.getCurrentInstance();
        if (servlet.getServletConfig() != null &&
            servlet.getInitParameter(oracle.jsp.runtimev2.JspPageCompiler.WELL_KNOWN_TLD_LOC) != null)
          params.wellKnownTLDJarLoc = servlet.getInitParameter(oracle.jsp.runtimev2.JspPageCompiler.WELL_KNOWN_TLD_LOC);
        return params;   
        
    }
    

    /**
     * Resets the static jspListenerList on every call, then collects listener classes from
     * WEB-INF/lib jars, then TLD files under WEB-INF, then http locations mapped in web.xml. A
     * listener is listed once, however many passes find it. Any failure is logged and the list
     * gathered so far is returned.
     */
    public static List getJspTaglibListeners(String realPath, ClassLoader loader, JspResourceProvider provider,Map tagClassMap,
                                             ServletContext sc)
    {
      
      jspListenerList = new ArrayList();
      try 
      {
        Jsp2JavaParms parms = initializeJspDummyParams(realPath, loader, provider,sc);
        if(parms == null)
            return null; //nothing to do
        
        JspParseState st = new JspParseState(null, parms);
        
        // With useContainerTaglibs set, listDirectJarFiles adds the container's standard jars, and
        // domDocToTagLib skips standard libraries found in /WEB-INF/lib.
        st.parms.useContainerTaglibs = true;
        // case 1: Loading the listeners from WEB-INF/lib dir tld's
        XMLUtil.identifyWebLibJarsTLDListeners(st, tagClassMap);
        
        // case 2: Loading listeners from TLD files under WEB-INF
        XMLUtil.identifyWebINFDirTLDListeners(st,realPath, tagClassMap);
        
        // case 3: Loading listeners from tld's specified in web.xml file 
        XMLUtil.identifyWebXMLTLDListeners(st, tagClassMap);
        
        return jspListenerList;              
      }
      catch (Throwable e)
      {
        JspMessages.warningErrorGettingTaglibListeners(e);
      }
      return jspListenerList;
    }

    /**
     * Scans the WEB-INF/lib and well-known jars into the table. It then walks the table's key
     * enumeration, looks each key up again, and adds the listeners and tag classes of each library
     * it finds.
     */
    private static void identifyWebLibJarsTLDListeners(JspParseState st, Map tagClassMap)
    {
       OracleTagLibraryInfo tlib=null;        
       new ArrayList();
       try
       {
         if (JspServlet.getCurrentInstance().isExpandedTLDSearch && !assertionsOff)
         {
             throw new java.lang.AssertionError("<JD unexpected call to scanWebLipJars>");
         }
         XMLUtil.scanWebLibJarsTLD(st, null);
         Enumeration taglibList = st.parms.cachedConfigTable.getConfigObjectEnum();
         
         if( st.parms.cachedConfigTable != null)
         {
           while(taglibList.hasMoreElements())
           {
             String tldName = (String)taglibList.nextElement();
             // The lookup key is the part after the first colon. A name without a colon is used
             // whole, because indexOf gives -1 and the substring starts at 0.
             String actualTldname =(null==tldName)?null: tldName.substring(tldName.indexOf(":") +1);
             tlib = (OracleTagLibraryInfo)st.parms.cachedConfigTable.getConfigObject(actualTldname, OracleTagLibraryInfo.class, st);
             
             if(tlib != null)
             {
                 if(!tlib.listenerList.isEmpty())
                    addToTLDListenerList(tlib.listenerList);
                 loadTagClassMap(tlib, tagClassMap);
             }
           }
         }
       }
       catch (Exception e)
       {
           JspMessages.warningErrorGettingTaglibListeners(e);
       }
    }
    
    /**
     * Loads each TLD file under WEB-INF of appRoot with a placeholder uri, so loc never equals it
     * and each library keeps its overriding location. The listeners and tag classes of each loaded
     * library are collected.
     */
    private static void identifyWebINFDirTLDListeners(JspParseState st, String appRoot, Map tagClassMap)
    {
      OracleTagLibraryInfo tlib=null;
      List tldList = new ArrayList();
 
      getWebINFTLDs(tldList,appRoot, appRoot+"/WEB-INF");
      
      try
      {
        if( (tldList != null) && (!tldList.isEmpty()))
        {
          for ( int i = 0; i < tldList.size(); i++ )
          {
              // Load the tlib from the TLD file; this also caches it
              // in the cachedConfigTable
              tlib = XMLUtil.loadTagLibFromTLD(null, "dummyuri", (String)tldList.get(i), st, null);
              if ( (tlib!= null) && !(tlib.listenerList.isEmpty()))
                XMLUtil.addToTLDListenerList(tlib.listenerList);
              if (tlib != null)
                loadTagClassMap(tlib, tagClassMap);
          }
        }
      }
      catch (Exception e)
      {
          JspMessages.warningErrorGettingTaglibListeners(e);
      }
    }
    /**
    * Collects the tld files under dirName and its subdirectories,
    * except classes, lib and tags directories, and adds them to list
    */
    private static void getWebINFTLDs (List list, String appRoot,String dirName)
    {
       File dirObj = new File(dirName);
       
       if(!dirObj.exists() || ! dirObj.isDirectory())
          return;
       
      File []fileList = dirObj.listFiles();
       
      for(int i =0;i<fileList.length;i++)
      {
        if (fileList[i].isDirectory())
        {
          String fname = fileList[i].getName();
          if (!"classes".equalsIgnoreCase(fname) && !"lib".equalsIgnoreCase(fname) && !"tags".equalsIgnoreCase(fname))
              getWebINFTLDs (list, appRoot, fileList[i].getPath());
        }
        else if (fileList[i].isFile())   //add Files ending with tld
        {
          String filename = fileList[i].getPath();
          // Accepts names ending in .tld, .otld or TLD; the last has no dot, so a file named xTLD
          // matches too.
          if(filename.endsWith(".tld") || filename.endsWith("TLD") || filename.endsWith(".otld") )
          {
             // Makes the path relative to appRoot. With the http.ctsPreDeployment property set,
             // appRoot /app turns /app/WEB-INF/a.tld into WEB-INF/a.tld, without the leading
             // slash. Otherwise File normalizes appRoot, so /app/ and /app both give
             // /WEB-INF/a.tld.
             if(System.getProperty("http.ctsPreDeployment")!=null)
             {
               list.add(filename.substring(appRoot.length()+1));
             }
             else
             {
               list.add(filename.substring((new File(appRoot)).getPath().length()));
             }
          }
        }
      }
    }

    private static void identifyWebXMLTLDListeners(JspParseState st, Map tagClassMap)
    {
       try
       {        
          Hashtable uriToLocMapping =st.getUriToLocMapping();
          OracleTagLibraryInfo tlib=null;
          if(uriToLocMapping!=null)
          {
            Enumeration e = uriToLocMapping.keys(); 
            while(e.hasMoreElements())
            {
              String uri = (String)e.nextElement();
              String loc = (String)uriToLocMapping.get(uri);
             
              //If configTable is not null, get the oracleTagLibraryInfo from the
              // local cache and add to taglib namespaceInfo.
              if( st.parms.cachedConfigTable != null)
              {
                if(loc.startsWith("http://"))
                {
                  tlib = (OracleTagLibraryInfo)st.parms.cachedConfigTable.getConfigObject(loc, 
                                                                                  OracleTagLibraryInfo.class, st);
                  if (tlib != null) 
                  {
                    if(!tlib.direct)
                    {
                      continue; // non-direct taglibs are not handled here
                    }
                    if(!tlib.listenerList.isEmpty())
                      XMLUtil.addToTLDListenerList(tlib.listenerList);
                    loadTagClassMap(tlib, tagClassMap);
                  }
                  else
                     JspMessages.warningCannotLoadTlibFromWebXML(loc);
                }
         
              }
            }
          }
       }
       catch (Exception e)
       {
          JspMessages.warningErrorGettingTaglibListeners(e);
       }
    }

    /**
     * Uses the map as a set of tag handler class names, each with a null value. Nothing happens
     * when the map is null.
     */
    private static void loadTagClassMap(OracleTagLibraryInfo tlib, Map tagClassMap)
    {
      if (tagClassMap != null)
      {
        TagInfo ti[] = tlib.getTags();
        for (int j=0; j<ti.length; j++)
          tagClassMap.put(ti[j].getTagClassName(), null);

      }
    }
    
    /**
    Adds each listener, trimmed, to jspListenerList, unless it is there already
    */ 
    private static void addToTLDListenerList(List listeners) 
    {
      for(int i = 0; i<listeners.size();i++)
        if (!jspListenerList.contains(((String)listeners.get(i)).trim()))
          jspListenerList.add(((String)listeners.get(i)).trim());
    }
    
  /**
   * Only a .tagx suffix marks XML syntax; .tag and any other name give false.
   */
  static boolean isXMLTagFile(String path, JspParseState st)
  {
    if (path == null) return false;
    if (path.endsWith(".tagx")) return true;
    if (path.endsWith(".tag"))  return false;
    return false;
  }

    /**
     * Get TagFileStream from a File inside Jarfile
     *
     */

    public static InputStream getTagFileFromJarFile(JspResourceProvider provider,
                                                    String fileName, String jarFileName)
        throws FileNotFoundException, IOException
    {
       // Drops the first character of fileName to get the entry name, so /META-INF/tags/a.tag
       // looks up META-INF/tags/a.tag. On success it returns the open ZipInputStream positioned at
       // that entry; the caller must close it, which also closes the jar stream. When no entry
       // matches, the streams are closed and FileNotFoundException is thrown.
       InputStream docStream = null;
        InputStream jarStream = null;
        ZipInputStream zipStream = null;
        String tagfileName = fileName.substring(1, fileName.length());
        jarStream =  getFromStream(provider, jarFileName);
        zipStream = new ZipInputStream(jarStream);
                
        ZipEntry entry = null;
        do 
        {
          entry = zipStream.getNextEntry();
          if (entry != null)
          {
            if (entry.getName().equals(tagfileName))
              docStream = zipStream;
            else
              zipStream.closeEntry();
          }
        }
        while (!(entry == null || docStream != null));
        if (docStream == null)
        {
          zipStream.close();
          throw new FileNotFoundException(MessageFormat.format(msgs.getString("tagfile_not_found"), new Object[]{tagfileName}));
        }
        return docStream;      
    }    
    
}
