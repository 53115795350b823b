/*
 * Translates a JSP page (type 0) or a tag file (type 2) into Java source. Each call builds a
 * JspParseState from the Jsp2JavaParms and parses the source one of two ways: as an XML document
 * (for .tagx/.jspx files or xmlStyleSrc), or as text read line by line through a BufferedReader.
 * It then runs tag library validators and TagExtraInfo checks, builds a TagInfo for tag files, and
 * emits Java through JspEmitter or TagFileEmitter; line maps, dependencies and an aux object are
 * written back into the parms. Plugins in TranslatorPluginSupport see the parms and both states as
 * attributes and receive fireEvent codes in a fixed order: 1 at start, 4 before parsing, 8 after
 * parsing, 32 and 64 around emission, 2 at the end. The byte-order-mark fields persist across
 * calls on one instance, so a file is scanned again only when its name changes.
 */
package oracle.jsp.parse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;

import oracle.jsp.util.JspUtil;
import oracle.xml.parser.v2.DTD;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class OracleJsp2Java implements Jsp2Java
{
  /**
   * Bundle name for the localized error and validator messages read through msgs.
   */
  private static final String MSG_FILE =
                                 "oracle.jsp.parse.LocalStrings";
  private static ResourceBundle msgs =
                                 ResourceBundle.getBundle(MSG_FILE);
  /**
   * Used as the only dependent file name when only tag file directives were parsed, so dependency
   * data shows the output came from a partial parse.
   */
  public static final String PARTIALLY_PARSED_FILE_MARKER = "oracle_partially_parsed_file_marker";
  // TranslatorPlugin
  private TranslatorPluginSupport tps = null;
  /**
   * Set by createTagInfo and handed to TagFileEmitter; tagInfoStr holds Java source text that
   * builds the same TagInfo in generated code.
   */
  protected TagInfo tagInfo;
  protected String  tagInfoStr;
  // name of the last scanned file
  private String scannedFileName = null;
  // whether to scan file for BOM (byte order mark)
  private boolean scanFileAgainForBOM = true;
  /**
   * Length in bytes of the byte order mark found by the last scan; because it outlives the scan,
   * later calls for the same file skip the same number of bytes without rescanning.
   */
  private int BOMLen = 0;
  // BOM encoding or null for any other case
  private String byteOrderMarkEncoding = null;


  /**
   * The handler is registered before any transform call, so every fired event reaches it.
   */
  public OracleJsp2Java()
  {
    tps = new TranslatorPluginSupport();
    // install single exception handler that will handle all exceptions
    tps.addPlugin(new SingleExceptionHandler());
  }


  /**
   * Lets callers add plugins before transform so they receive the events fired during translation.
   */
  public TranslatorPluginSupport getTranslatorPluginSupport()
  {
    return tps;
  }


  /**
   * Reader-based entry point for tag files only. In XML style the reader is not used; the file is
   * reopened from its jar or resource by name.
   */
  @Override
  public int transform(
                  Jsp2JavaParms parms, Reader in, Writer out, int type)
          throws JspParseException, JspEncodingException, IOException
  {
    if (type != 2)
    {
      // only allow tag files
      throw new JspParseException(0, "", msgs.getString("only_tagfile"));
    }

    // Attributes are stored before event 1 fires so plugins can read the parms and parse state
    // when they handle it.
    tps.setAttribute("params", parms);

    JspParseTagFile file = null;
    JspParseState st = new JspParseState(null, parms, tps);
    st.setPageType(type);
    if (type == 2)
    {
      // The type check above already rejects anything except 2, so tag file variables are always
      // initialized here.
      st.initializeTagFileVariables();
      st.omitXmlDecl = true; // reset the value for other content
    }

    tps.setAttribute("parse.state", st);

    // parse && emit events translation unit
    tps.fireEvent(1L);

    // A .tagx file whose web.xml is not pre-2.4 is forced into XML parsing, and the flag is
    // written into the caller's parms object.
    if (st.parms.sourceFileName.endsWith(".tagx") &&!st.parms.webXmlIsPre24)
    {
      parms.xmlStyleSrc = true;
    }

    if (parms.xmlStyleSrc)
    {
      InputStream  xis = null;
      String fileName = st.parms.sourceFileName;
      st.position.currentSourceFile = fileName;
      try
      {
          // check for case-sensitive file
          if( st.parms.jarName != null )
          {
            xis = XMLUtil.getTagFileFromJarFile (st.parms.resourceProvider, fileName, st.parms.jarName);
          }
          else
          {
            // When file names are not case sensitive, the name must still match exactly, otherwise
            // the file is reported as not found.
            if( !(JspUtil.isFileCaseSensitive()) && !(JspUtil.isExactFileMatch(st.parms.resourceProvider, fileName)))
            {
              throw new FileNotFoundException(fileName);
            }
            xis = XMLUtil.getFromStream(st, fileName);
          }
          // First parse uses mode argument 0; if the document turns out to carry a DOCTYPE, it is
          // read and parsed again with mode argument 2.
          Document doc = XMLUtil.getDocument(
                               xis, 0, null, null, true, true, false);
          DTD dtd = (DTD) doc.getDoctype();
          if (dtd != null)
          {
            // The first parse consumed the stream, so it is closed and a fresh stream is opened
            // for the second parse.
            if (xis != null) xis.close ();

            // check for case-sensitive file
            if( !(JspUtil.isFileCaseSensitive()) && !(JspUtil.isExactFileMatch(st.parms.resourceProvider, fileName)))
            {
              throw new FileNotFoundException(fileName);
            }

            xis = XMLUtil.getFromStream(st, fileName);
            doc = XMLUtil.getDocument(
                              xis, 2, null, null, true, true, false);
          }

          // With parseTagFileDirectivesOnly set, TagFileParseDirectives replaces the full
          // JspParseTagFile parse.
          if (st.parms.parseTagFileDirectivesOnly && type == 2)
          {
            file =
              new TagFileParseDirectives(st,
                                         doc.getDocumentElement(), fileName);
          }
          else
          {
             file =
                new JspParseTagFile(st, doc.getDocumentElement(), fileName);
          }

          // The encoding declared in the XML prolog is compared with the one configured for the
          // file in jsp-config.
          file.xmlEncoding = ((XMLDocument)doc).getXmlEncoding ();
          file.configEncoding = JspUtils.getPageEncoding (parms.sourceFileName,
                                                          parms.jspConfig);

          // check encoding mismatch
          if (JspUtils.isMismatchEncoding (file.xmlEncoding, file.configEncoding))
          {
             // When throwParseException returns true, translation stops with -1; when it returns
             // false, parsing goes on.
             if (st.throwParseException (new JspParseException (st, msgs.getString ("xml_config_encoding_mismatch"))))
             {
               return -1;
             }
          }

          file.parse(st);

      }
      catch(XMLParseException xpe)
      {
        // XML and SAX failures are wrapped with the file name, and follow the same -1 or continue
        // rule as other parse errors.
        if (st.throwParseException (
            new JspParseException (-1, "", fileName ,xpe)))
        {
          return -1;
        }
      }
      catch(SAXException saxe)
      {
        if (st.throwParseException (
            new JspParseException (-1, "", fileName, saxe)))
        {
           return -1;
        }
      }
      catch (FileNotFoundException e)
      {
        // Rethrown with a localized message that includes the file name.
        throw new FileNotFoundException(
           MessageFormat.format(msgs.getString("file_not_found"), fileName));
      }
      finally
      {
          // Closes whichever stream is current, including the second one opened for a DOCTYPE.
          if (xis != null)
            xis.close ();
      }
    }
    else
    {
      // Text path: the caller's reader supplies the source, decoded with the configured encoding.
      BufferedReader buffIn = new BufferedReader(in);

      if (type == 0 || type == 2)
      {
        if (st.parms.parseTagFileDirectivesOnly && type == 2)
        {
          file = new TagFileParseDirectives(buffIn, st.parms.encoding);
        }
        else
        {
          file = new JspParseTagFile(st, buffIn, st.parms.encoding);
        }
      }
      // The file name is set after construction so parse errors and line maps can point at the
      // source file.
      file.setFileName(parms.sourceFileName);
      file.configEncoding = JspUtils.getPageEncoding (parms.sourceFileName,
                                                      parms.jspConfig);
      // parse event
      tps.fireEvent(4L);

      // Plugins get event 4 before and event 8 after this parse; if event 8 returns 0, the method
      // returns 0 with no validation or emission.
      file.parse(st);

      // proceed on parse event
      if (tps.fireEvent(8L) == 0)
      {
        return 0;
      }
    }

    // Order matters: validators run on the parsed tree, then the directives are checked, and only
    // then is the TagInfo built that the emitter below needs.
    checkJspTagLibValidator(st, file);
    validateDirectivesForTagFiles(st);
    createTagInfo(st);

    String language = st.getDirectiveAttrValue("page", "language");
    if (language == null)
    {
      language = "java";
    }

    // Generated Java goes through a PrintWriter that wraps the caller's writer.
    PrintWriter printOut = new PrintWriter(out);
    JspEmitState eState = new JspEmitState(printOut, st);
    eState.setPageType(type);
    tps.setAttribute("emit.state", eState);

    // emit event
    JspEmitter emit = new TagFileEmitter(tagInfo,tagInfoStr);

    // Events 32 and 64 bracket emission, so plugins can act just before and just after code
    // generation.
    tps.fireEvent(32L);

    emit.emit(eState, file);

    tps.fireEvent(64L);

    // Flushes buffered text into the caller's writer before the method returns.
    printOut.flush();

    // set the line maps for the JspCompilerPlugin
    parms.lineMap = eState.getLineMapArray();

    // set the dependency for the JspCompilerPlugin
    parms.dependencies = st.dependencies;

    // built the auxObject to be passed on in the transformEnd method.
    JspCompilationAuxObj auxObj = new JspCompilationAuxObj();
    auxObj.lineMap = parms.lineMap;
    // A directives-only parse records the marker file as its only dependency instead of the real
    // include dependencies.
    if (st.parms.parseTagFileDirectivesOnly && type == 2)
    {
       DependencyFile  dependencyFile= new DependencyFile();
       dependencyFile.fileName = OracleJsp2Java.PARTIALLY_PARSED_FILE_MARKER;
       auxObj.dependentFiles = new DependencyFile[] {dependencyFile};
    }
    else
    {
      auxObj.dependentFiles = parms.dependencies.getIncludeDependencyInfo();
    }
    // Set the auxObj.
    parms.auxObj = auxObj;

    // translation unit end event
    tps.fireEvent(2L);

    // 0 signals a complete translation; error paths above return -1.
    return 0;
  }

  /**
   * Stream overload with an extra output stream; it delegates to transformImpl.
   */
  public int transform(
         Jsp2JavaParms parms, InputStream inStream, Writer out,
          OutputStream resOut, int type)
           throws JspParseException, JspEncodingException, IOException
  {
    return transformImpl(parms, inStream, out, type);
  }

  /**
   * Shared stream-based implementation for pages and tag files. It adds XML-versus-text selection
   * for pages, byte-order-mark handling on the text path, and a JSF path that builds a tree
   * instead of Java source.
   */
  private int transformImpl(
                  Jsp2JavaParms parms, InputStream inStream, Writer out,
                  int type)
  throws JspParseException, JspEncodingException, IOException
  {
    // Any type other than 0 (page) or 2 (tag file) is rejected before any state is created.
    if (type != 0 && type != 2)
    {
      throw new JspParseException(0, "", msgs.getString("only_jsp_or_tagfile"));
    }

    tps.setAttribute("params", parms);

    JspParseTagFile file = null;
    JspParseState st = new JspParseState(null, parms, tps);
    st.setPageType(type);
    if (type == 2)
    {
      st.initializeTagFileVariables();
      st.omitXmlDecl = true; // reset the value for other content
    }

    tps.setAttribute("parse.state", st);

    // parse && emit events translation unit
    tps.fireEvent(1L);

    // A page flagged as XML-style source whose jsp-config explicitly says it is not XML is
    // reported as a jsp:root in a non-XML page.
    if (type == 0 && st.parms.xmlStyleSrc && (st.parms.isXML != null &&!st.parms.isXML))
    {
      if (st.throwParseException (new JspParseException(st,
            MessageFormat.format( msgs.getString("jsp_root_in_non_xml"),
              parms.sourceFileName))))
      {
        return -1;
      }
    }

    // XML parsing is chosen in three cases: a .tagx file with a web.xml that is not pre-2.4; isXML
    // explicitly true; or isXML unset, a .jspx name and a web.xml that is not pre-2.4.
    if ((st.parms.sourceFileName.endsWith(".tagx") && !st.parms.webXmlIsPre24) ||
       (st.parms.isXML!=null && st.parms.isXML) ||
       (st.parms.isXML==null && st.parms.sourceFileName.endsWith(".jspx")) &&
       !st.parms.webXmlIsPre24)
    {
      parms.xmlStyleSrc = true;
    }
    // Simple null check, 'cos isXML and its property not applicable for tagfiles.
    // For tag files, every thing is handled by tagfile flow.
    if (parms.xmlStyleSrc)
    {
      InputStream  xis = null;
      String fileName = st.parms.sourceFileName;
      st.position.currentSourceFile = fileName;
      try
      {

        // Tag files are reopened by name from their jar or resource; pages use the supplied stream
        // after the case check.
        if (type == 2)
        {
          // check for case-sensitive file
          if( st.parms.jarName != null )
          {
            xis = XMLUtil.getTagFileFromJarFile (st.parms.resourceProvider, fileName, st.parms.jarName);
          }
          else
          {
            if( !(JspUtil.isFileCaseSensitive()) && !(JspUtil.isExactFileMatch(st.parms.resourceProvider, fileName)))
            {
              throw new FileNotFoundException(fileName);
            }
            xis = XMLUtil.getFromStream(st, fileName);
          }
        }
        else
        {
          // check for case-sensitive file
          if( !(JspUtil.isFileCaseSensitive()) && !(JspUtil.isExactFileMatch(st.parms.resourceProvider, fileName)))
          {
            throw new FileNotFoundException(fileName);
          }
          // The caller's stream becomes xis, so the finally block below closes it as well.
          xis = inStream;
        }

        // As in transform(Reader): parse with mode 0, and if a DOCTYPE is found, reopen the file
        // by name and parse with mode 2.
        Document doc = XMLUtil.getDocument(
                               xis, 0, null, null, true, true, false);
        DTD dtd = (DTD) doc.getDoctype();
        if (dtd != null)
        {
          if (xis != null) xis.close ();

          // check for case-sensitive file
          if( !(JspUtil.isFileCaseSensitive()) && !(JspUtil.isExactFileMatch(st.parms.resourceProvider, fileName)))
          {
            throw new FileNotFoundException(fileName);
          }

          xis = XMLUtil.getFromStream(st, fileName);
          doc = XMLUtil.getDocument(
                              xis, 2, null, null, true, true, false);
        }

        // A directives-only parse applies only to tag files; pages always get a full
        // JspParseTagFile.
        if (st.parms.parseTagFileDirectivesOnly && type == 2)
        {
          file = new TagFileParseDirectives(st, doc.getDocumentElement(), fileName);
        }
        else
        {
          file = new JspParseTagFile(st, doc.getDocumentElement(), fileName);
        }

        file.xmlEncoding = ((XMLDocument)doc).getXmlEncoding ();
        file.configEncoding = JspUtils.getPageEncoding (parms.sourceFileName,
                                                        parms.jspConfig);

        // check encoding mismatch
        if (JspUtils.isMismatchEncoding (file.xmlEncoding, file.configEncoding))
        {
          if (st.throwParseException (new JspParseException (st,
                                       msgs.getString ("xml_config_encoding_mismatch"))))
          {
             return -1;
          }
        }

        // Errors that throwParseException recorded without stopping are checked right after the
        // parse, and turn into -1 here.
        file.parse(st);

        /*
        * check whether any errors were collected.
        */
        if (st.getHasParseExceptions()) return -1;
      }
      catch(XMLParseException xpe)
      {
        if (st.throwParseException (
            new JspParseException (-1, "", fileName, xpe)))
        {
          return -1;
        }
      }
      catch(SAXException saxe)
      {
        if (st.throwParseException (
            new JspParseException (-1, "", fileName, saxe)))
        {
           return -1;
        }
      }
      catch (FileNotFoundException e)
      {
        throw new FileNotFoundException(
           MessageFormat.format(msgs.getString("file_not_found"), fileName));
      }
      finally
      {
          if (xis != null)
            xis.close ();
      }
    }
    else
    {
      // The byte order mark is scanned and skipped on the raw stream before the reader wraps it,
      // so the decoder starts after the mark when skipping is needed.
      scanBOMAndSkip (st, inStream);

      BufferedReader buffIn;
      // With no configured encoding, InputStreamReader uses the platform default charset.
      if (st.parms.encoding == null)
      {
        buffIn = new BufferedReader(new InputStreamReader(inStream));
      }
      else
      {
        buffIn = new BufferedReader(
                                new InputStreamReader(inStream, st.parms.encoding));
      }

      if (type == 0 || type == 2)
      {
        if (st.parms.parseTagFileDirectivesOnly && type == 2)
        {
          file = new TagFileParseDirectives(buffIn, st.parms.encoding);
        }
        else if (byteOrderMarkEncoding != null)
        {
          // set page encoding as BOM
          file = new JspParseTagFile(st, buffIn, byteOrderMarkEncoding);
        }
        else
        {
          file = new JspParseTagFile(st, buffIn, st.parms.encoding);
        }
      }
      file.setFileName(parms.sourceFileName);
      // Recorded on the parse tree even when null, meaning no mark was found.
      file.BOMEncoding = byteOrderMarkEncoding;
      // Only pages compare the mark's encoding with jsp-config; a mismatch is reported with both
      // encodings in the message.
      if (type == 0)
      {
        file.configEncoding = JspUtils.getPageEncoding (parms.sourceFileName,
                                                        parms.jspConfig);

        // check encoding mismatch
        if (JspUtils.isMismatchEncoding (file.BOMEncoding, file.configEncoding))
        {
          if (st.throwParseException (new JspParseException (st,
                              MessageFormat.format (
                               msgs.getString ("BOM_config_encoding_mismatch"),
                               file.configEncoding, file.BOMEncoding))))
          {
             return -1;
          }
        }
      }

      // parse event
      tps.fireEvent(4L);

      try
      {
        // Set before every parse. A JspEncodingException clears it, so the next call on this
        // instance does not rescan the stream for a mark.
        scanFileAgainForBOM = true;
        file.parse(st);
      }
      catch (JspEncodingException jee)
      {
        // do not scan for BOM again on the next request
        scanFileAgainForBOM = false;
        throw jee;
      }

      // proceed on parse event
      if (tps.fireEvent(8L) == 0)
      {
        return 0;
      }

      // Check for parse errors here.
      if (st.getHasParseExceptions()) return -1;
    }

    // Tag library validation runs for both pages and tag files; directive checks and TagInfo
    // creation are for tag files only.
    checkJspTagLibValidator(st, file);

    if (type == 2)
    {
      validateDirectivesForTagFiles(st);
      createTagInfo(st);
    }

    String language = st.getDirectiveAttrValue("page", "language");
    if (language == null)
    {
      language = "java";
    }

    // Don't generate intermediate code for jsf.
    if (type == 0 && parms.jsfShortCut)
    {
       parms.parseContext.setTrimDirectiveWhitespaces(parms.trimDirectiveWhitespaces);
       parms.tree = file.createTree (st, parms.parseContext);
    }
    else
    {
      PrintWriter printOut = new PrintWriter(out);
      JspEmitState eState = new JspEmitState(printOut, st);
      eState.setPageType(type);
      tps.setAttribute("emit.state", eState);

      JspEmitter emit = null;
      // Pages use the plain JspEmitter; tag files use TagFileEmitter with the TagInfo built by
      // createTagInfo.
      if (type == 0)
      {
        emit = new JspEmitter();
      }
      else
      {
        emit = new TagFileEmitter(tagInfo,tagInfoStr);
      }
      // emit event
      tps.fireEvent(32L);

      emit.emit(eState, file);

      tps.fireEvent(64L);

      printOut.flush();

      // set the line maps for the JspCompilerPlugin
      parms.lineMap = eState.getLineMapArray();
    }


    // set the dependency for the JspCompilerPlugin
    parms.dependencies = st.dependencies;

    // built the auxObject to be passed on in the transformEnd method.
    JspCompilationAuxObj auxObj = new JspCompilationAuxObj();
    // On the JSF path this copies whatever lineMap the parms already held.
    auxObj.lineMap = parms.lineMap;
    if (st.parms.parseTagFileDirectivesOnly && type == 2)
    {
       DependencyFile  dependencyFile= new DependencyFile();
       dependencyFile.fileName = OracleJsp2Java.PARTIALLY_PARSED_FILE_MARKER;
       auxObj.dependentFiles = new DependencyFile[] {dependencyFile};
    }
    else
    {
      auxObj.dependentFiles = parms.dependencies.getIncludeDependencyInfo();
    }
    // Set the auxObj.
    parms.auxObj = auxObj;

    // translation unit end event
    tps.fireEvent(2L);

    return 0;
  }


  /**
   * Interface overload without the extra output stream; it shares transformImpl with the other
   * stream overload.
   */
  @Override
  public int transform(Jsp2JavaParms parms,
                       InputStream inStream,
                       Writer out,
                       int type) throws JspParseException, IOException
  {
    return transformImpl(parms, inStream, out, type);
  }


  /*
   * First scan for BOM, if not scanned.
   */
  private void scanBOMAndSkip (JspParseState st, InputStream inStream)
               throws IOException, JspEncodingException
  {
    // if scannedFileName is null or if current filename does not match
    // the scanned filename then scan if necessary
    if ((scannedFileName == null ||
         !scannedFileName.equalsIgnoreCase(st.parms.sourceFileName)) &&
        scanFileAgainForBOM && inStream != null)
    {
      // scan the file and reset the stream
      byteOrderMarkEncoding = JspUtil.scanForByteOrderMark(inStream);
      // Rewinds the stream to its mark so the bytes read by the scan are read again; a stream that
      // cannot reset raises IOException here.
      inStream.reset();

      // reset file name
      scannedFileName = st.parms.sourceFileName;

      // ianaEnc stays null when no mark was found or its name could not be converted; BOMLen is
      // then left unchanged.
      String ianaEnc = null;
      if (byteOrderMarkEncoding != null)
      {
        // convert to Java encoding
        ianaEnc =
           JspUtil.convIANAtoJavaEncoding(byteOrderMarkEncoding, true);
        // Only a mark whose encoding converts to a Java encoding name updates BOMLen and the
        // stored encoding.
        if (ianaEnc != null)
        {
          // there are BOM(s) in the file
          BOMLen = JspUtil.getBOMLengthInBytes(byteOrderMarkEncoding);
          // reset byteOrderMarkEncoding to the canon form
          byteOrderMarkEncoding = ianaEnc;
        }
      }

      // A mark whose encoding differs from the configured one stops translation and disables
      // further scans; comparison ignores case, so UTF-8 and utf-8 match.
      if (ianaEnc != null && !ianaEnc.equalsIgnoreCase(st.parms.encoding))
      {
        // BOM encoding differs from the configured encoding
        scanFileAgainForBOM = false;
        throw new JspEncodingException(st, st.parms.encoding, ianaEnc);
      }
    }

    // skip the bom len if not equal to configured encoding
    if (BOMLen != 0 &&
        JspUtil.needToSkipBOM(byteOrderMarkEncoding,
                              st.parms.encoding))
    {
      // Skips the mark's bytes, for example three for a UTF-8 mark. This also runs on calls that
      // did not rescan, using the length kept from the earlier scan.
      inStream.skip(BOMLen);
    }
  }


  /**
   * Two checks: each tag library validator runs once on the whole page, then each custom tag's
   * TagExtraInfo validates its own attributes.
   */
  private void checkJspTagLibValidator(JspParseState st,
                                       JspParseTagFile srcRoot)
        throws JspParseException
  {
   // TagLibValidators
    Hashtable processed = new Hashtable ();
    // processed is keyed by the XML-style URI, so a library declared under several prefixes is
    // validated once, with the first prefix met.
    Enumeration  enumerator = st.jspDirectiveTaglibInfoTable.elements ();
    while (enumerator.hasMoreElements ())
    {
      JspDirectiveTaglibInfo dtli = (JspDirectiveTaglibInfo) enumerator.nextElement ();
      String xmlURI = dtli.getXMLStyleURI ();
      if (xmlURI != null &&
          !processed.containsKey (xmlURI) &&
          dtli.rtTagLibObj != null &&
          dtli.rtTagLibObj.validatorInfo != null)
      {
        invokeValidator (st, dtli, srcRoot);
        processed.put (xmlURI, dtli.prefix);
      }
    }
    // TagExtraInfo validation
    for (int i = 0; i < st.jspRTTagList.size (); i++)
    {
      // Tags are visited in the order they appear in jspRTTagList.
      JspRTTag rtTag = (JspRTTag) st.jspRTTagList.elementAt (i);
      TagInfo tagInfo = rtTag.getTagInfo ();
      TagInfo ti2 = null;
      TagExtraInfo tagExtraInfo = tagInfo.getTagExtraInfo ();
      if (tagExtraInfo != null)
      {
          TagLibraryInfo tl1 = tagInfo.getTagLibrary();
          TagData tagData = rtTag.getTagAttrData();
          // Tag files of the same library that have no TagInfo yet are parsed here, and their slot
          // in the array from getTagFiles is replaced with an entry carrying the parsed TagInfo.
          TagFileInfo[] tagFileInfos = tagInfo.getTagLibrary().getTagFiles();
          for(int j=0; j<tagFileInfos.length; j++){
              TagFileInfo tagFileInfo = tagFileInfos[j];
              ti2 = tagFileInfo.getTagInfo();
              if(ti2==null){
                  ti2 = XMLUtil.parseTagFile(st,
                      tagFileInfo.getPath(),
                      tagFileInfo.getName(),
                      tagInfo.getTagLibrary(),
                      ((OracleTagLibraryInfo)tl1).getJarName());
                  tagFileInfos[j] = new TagFileInfo(tagFileInfo.getName(), tagFileInfo.getPath(), ti2);
              }
          }
          // A null or empty result counts as success in reportValidationMsgs.
          ValidationMessage[] messages = tagExtraInfo.validate (tagData);
        reportValidationMsgs (tagExtraInfo.getClass ().getName (), messages, st, srcRoot);
      }
    }
  }



  /**
   * This method validates directives.
   * It checks for two conditions:
   *   1. an attribute with same name as the <code>dynamic-attributes</code>
   *        attribute.
   *   2. a tag variable with the same <code>name-given</code> as attribute
   *      name.
   *
   * @param st the parse state
   */
  private void validateDirectivesForTagFiles(JspParseState st)
          throws JspParseException
  {
    // Both checks named above are done in checkAttributeDirective.
    checkAttributeDirective(st);
  }

  /**
   * Validate attribute directive for following.
   *
   * <br>
   * 1.  the <code>name</code> of the attribute does not have same name as the
   *     <code>dynamic-attributes</code> attribute of the <code>page</code>
   *     directive.
   * <br>
   * 2.  the <code>name<code> of the attribute name is not the same as
   *     <code>name-given</code> of the variable directive.
   *
   * @param st the parse state
   */
  private void checkAttributeDirective(JspParseState st)
          throws JspParseException
  {
    // check for attribute <= attribute direc, var dir with name-given
    Iterator tagAttributes        = st.tagFileAttributeVector.iterator();
    // Null when the page directive has no dynamic-attributes, which turns off both comparisons
    // against it.
    String   dynamicAttrsMap      =
                   st.getDirectiveAttrValue("page", "dynamic-attributes");

    while(tagAttributes.hasNext())
    {
      TagAttributeInfo attrInfo = (TagAttributeInfo) tagAttributes.next();
      // Each conflict is raised through throwParseException; a true result ends the whole check,
      // and a false one moves on to the next comparison.
      if (dynamicAttrsMap != null && dynamicAttrsMap.equals(attrInfo.getName()))
      {
            if (st.throwParseException(new JspParseException(st,
             MessageFormat.format(msgs.getString("tagfile_dynamic_attrs_attribute_name"), dynamicAttrsMap))))
            return;
       }

      // For each attribute, every variable is compared: its name-given against the
      // dynamic-attributes name and against the attribute name. With attributes a and b and
      // variable a, the second comparison fails for a.
      Iterator tagVars = st.tagFileVariableVector.iterator();
      while(tagVars.hasNext())
      {
        TagVariableInfo varInfo = (TagVariableInfo) tagVars.next();
        if (dynamicAttrsMap != null && dynamicAttrsMap.equals(varInfo.getNameGiven()))
        {
            if (st.throwParseException(new JspParseException(st,
             MessageFormat.format(msgs.getString("tagfile_dynamic_attrs_var_name"), dynamicAttrsMap))))
            return;
        }
        String attrName = attrInfo.getName();
        if(attrName.equals(varInfo.getNameGiven()))
        {
          if (st.throwParseException(new JspParseException(st,
           MessageFormat.format(msgs.getString("tagfile_var_namegiven_equals_attribute_name"), attrName))))
          return;
        }
      }
    }
  }

  /**
   * Creates a validator instance for the library, validates the page data under the library's
   * prefix and URI, and reports any messages.
   */
  private void invokeValidator(JspParseState st, JspDirectiveTaglibInfo dtli, JspParseTagFile srcRoot)
        throws JspParseException
  {
    TagLibraryValidator tlv = null;
    try
    {
      // tlv stays null if creation throws, which is why the finally block tests it before
      // releasing.
      tlv = dtli.rtTagLibObj.validatorInfo.createValidatorInst (st, dtli.uri, dtli.pos);

      ValidationMessage[] messages =
        tlv.validate (dtli.prefix, dtli.getXMLStyleURI (), st.getPageData (srcRoot));

      reportValidationMsgs (tlv.getClass ().getName (), messages, st, srcRoot);
    }
    finally
    {
      // always release the validator
      if (tlv != null)
      {
          // Release also runs when validate or reporting throws.
          tlv.release ();
      }
    }
  }


  /**
   * Combines all messages into one parse error. Each entry names the validator, adds the node for
   * the message id when one is given, then the text and a newline.
   */
  public void reportValidationMsgs (String validatorName, ValidationMessage[] messages, JspParseState st, JspParseTagFile srcRoot)
        throws JspParseException
  {
    if (messages != null && messages.length > 0)
    {
      StringBuffer sb = new StringBuffer ();
      for (int i = 0; i < messages.length; i ++)
      {
        sb.append (MessageFormat.format (msgs.getString ("validator_reports"), validatorName));
        if (messages[i].getId() != null)
          sb.append (srcRoot.getNodeById (messages[i].getId()));
        sb.append (messages[i].getMessage() + "\n");
      }

      // One exception carries every message, so all validator output shows at once.
      if (st.throwParseException (
          new JspParseException(-1, "", "", sb.toString ())))
      {
        return;
      }
    }
  }

  /*
   * Creates the tab info from the directivces
   */
  protected void createTagInfo(JspParseState st) {
    // The tag name and class come from the parms; attribute and variable arrays are snapshots of
    // the vectors filled while parsing directives.
    String      name           = st.parms.tagFileName;
    TagInfo     tag            = null;
    TagVariableInfo [] tagVariableInfos =
      new TagVariableInfo [st.tagFileVariableVector.size()];
    st.tagFileVariableVector.copyInto (tagVariableInfos);
    TagAttributeInfo [] tagAttributeInfo =
      new TagAttributeInfo [st.tagFileAttributeVector.size()];
    st.tagFileAttributeVector.copyInto (tagAttributeInfo);

    String           path          = null;
    TagExtraInfo     tei           = null;
    String           bodycontent   = null;
    String           description   = null;
    String           displayName   = null;
    String           smallIcon     = null;
    String           largeIcon     = null;

// get tag attribs
    bodycontent = st.getDirectiveAttrValue("page", "body-content");
    // A missing body-content defaults to scriptless; given values are upper-cased, so empty
    // becomes EMPTY.
    if (bodycontent == null)
      bodycontent = TagInfo.BODY_CONTENT_SCRIPTLESS;
    else
      bodycontent = bodycontent.toUpperCase ();

    String dynamicAttrsMapName = st.getDirectiveAttrValue("page", "dynamic-attributes");

    smallIcon =  st.getDirectiveAttrValue("page", "small-icon");
    largeIcon = st.getDirectiveAttrValue("page", "large-icon");
// get description and display name
    description =  st.getDirectiveAttrValue("page", "description");
    displayName =  st.getDirectiveAttrValue("page", "display-name");
// populate
    boolean dynamicAttributes = false;
    // Dynamic attributes are on exactly when the page directive names a dynamic-attributes map.
    if(dynamicAttrsMapName != null)
    {
        dynamicAttributes = true;
    }

   String tagInfoStr = null;

   // Builds a Java constructor call as text. The generated code must define tlib, tagAttributeInfo
   // and tagVariableInfos; TagExtraInfo is passed as literal null.
   tagInfoStr = "new TagInfo("+"\""+ name + "\","; // Name
   tagInfoStr +="\""+ st.parms.tagClassName+"\","; // tagclass
   tagInfoStr +="\""+ bodycontent +"\","; // bodycontent
   tagInfoStr +="\""+ description + "\","; // description
   tagInfoStr +="tlib,null,tagAttributeInfo,"; // tlib, tei, attribute info
   tagInfoStr +="\""+displayName+"\","; // displayname
   tagInfoStr +="\""+smallIcon+"\","; // smallicon
   tagInfoStr +="\""+largeIcon+"\",";
   tagInfoStr +="tagVariableInfos,"+dynamicAttributes+");";

    // The live TagInfo mirrors the text form, with the tag library from the parms and a null
    // TagExtraInfo.
    tag = new TagInfo(name,
                      st.parms.tagClassName,
                      bodycontent,
                      description,
                      st.parms.tlib,
                        tei,
                        tagAttributeInfo,
                        displayName,
                      smallIcon,
                      largeIcon,
                        tagVariableInfos,
                      dynamicAttributes);

    // Both fields are overwritten on each tag file translation and then read by TagFileEmitter.
    this.tagInfo=tag;
    this.tagInfoStr = tagInfoStr;

  }

  /**
   * Returns the TagInfo from the most recent createTagInfo call, or null if none has run on this
   * instance.
   */
  public TagInfo getTagInfo () {
      return tagInfo;
  }

}
