package oracle.jsp.tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import oracle.jsp.app.JspClassLoader;
import oracle.jsp.compiler.CompilerFactory;
import oracle.jsp.compiler.FileLinkedCompiler;
import oracle.jsp.parse.CachedConfigTable;
import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.parse.JspEncodingException;
import oracle.jsp.parse.JspParseException;
import oracle.jsp.parse.JspXMLSrcException;
import oracle.jsp.parse.OracleJsp2Java;
import oracle.jsp.parse.XMLUtil;
import oracle.jsp.runtimev2.TagFileCompiler;
import oracle.jsp.util.JspUtil;

import sqlj.tools.Sqlj;

/**
 *  <p>
 *  Command-line tool to translate JSP files to Java file contents.
 *  You can also use it to compile the Java files to classes.
 *  The caller can control batch files and options.
 *
 */

public class Jspc {
  public static final String EAR_EXTENSION         = "ear";
  public static final String WAR_EXTENSION         = "war";
  public static final String SQLJ_TRANSLATOR       = "sqlj_translator";
  public static final String SQLJ_EXTENSION        = "sqlj";
  public static final String SQLJSP_EXTENSION      = "sqljsp";
  public static final String JSP_EXTENSION         = "jsp";
  public static final String JSPX_EXTENSION        = "jspx";
  public static final String JAVA_EXTENSION        = "java";
  public static final String RES_EXTENSION         = "res";
  public static final String JSA_EXTENSION         = "jsa";
  private static final String GLOBALS_JSA          = "globals.jsa";
  private static final String DEFAULT_SQLJ_TRANSLATOR =
                                  "sqlj.framework.ide.Translator";

  /**
   * 0 is success and every failure is negative. Nested-run callers treat a result above 0 as not
   * an error.
   */
  public static final int    SUCCESS         = 0;
  public static final int    JSP_ERROR       = -1;
  public static final int    SQLJ_ERROR      = -2;
  public static final int    JAVAC_ERROR     = -3;
  public static final int    ARG_ERROR       = -4;
  public static final int    FILE_ERROR      = -5;

  public static final int    JSERV = 1;
  public static final int    OC4J  = 0;
  public static final String ORION_JSP_BASE = "com.orionserver.http.OrionHttpJspPage";
  private static int BUF_SIZE = 512;

  private Properties         m_options                  = null;
  private Vector pagesJdkEncoding                       = new Vector();
  private String className                              = null;
  private ClassLoader        classLoader                = null;
  private boolean            useJDK14                   = true;
  private boolean            genLineInfo                = false;
  private boolean            anythingWorthSaving        = false;
  private boolean            anythingWorthSavingNested  = false;
  private static final String defaultPageEncoding         = "ISO-8859-1";
  private static final int    TITLE = 0;
  private static final int    VALUE = 1;

  //Params with string pairs
  private static final int   ADDCLASSPATH=0, APPROOT=1, BATCHMASK=2,
                             COMPILER=3, DIR=4, EXTEND=5,
                             EXTRAIMPORTS=6, IMPLEMENT=7, OUTPUT=8,
                             PACKAGENAME=9, SRCDIR=10,
                             FINALLYPOPBODY=11, TAGREUSE=12;

  //Params with true/false values
  private static final int   COMPILEINPROCESS=0, DEBUG=1,
                             DELETESOURCE=2, EXTRES=3,
                             FORGIVEDUPDIRATTR=4, HELP=5,
                             IGNOREBYTEORDERMARK=6,
                             NOCOMPILE=7, NOTLDXMLVALIDATE=8,
                             OLDINCLUDEFROMTOP=9, PRESERVETEMP=10,
                             REDUCETAGCODE=11,
                             REQTIMEINTROSPECTION=12,
                             STATICTEXTINCHARS=13,
                             STATICTEXTINOWNCLASS=14,
                             USEOLDCOMPILER=15, VERBOSE=16,
                             VERSION=17, XMLVALIDATE=18,
                             EXCLUDEFILEEXTINCLASSNAME=19;

  /**
   * Each table has a TITLE row of option names and a VALUE row of current values as strings, with
   * flags held as "true" or "false". The int constants above are column indexes, so a new option
   * must go at the same position in both rows, and its constant must match that position.
   */
  private String[][]         param_synonym              = new String[2][];
  private String[][]         param_pair                 = new String[2][];
  private String[][]         param_flag                 = new String[2][];
  private String[]           sqljArgList                = new String[0];
  private String[]           ojspcArgList               = new String[0];
  private JspcFilesystemResource incResource;
  private JspcFilesystemResource outBinResource;
  private JspcFilesystemResource outSrcResource;
  private CachedConfigTable  cachedConfigTable          = new CachedConfigTable();
  private Jsp2JavaParms      parms                      = null;
  private OracleJsp2Java     pageTranslator             = null;
  /**
   * srcFileList, pagesJdkEncoding and srcFileListClasspath are kept parallel. Slot i holds a
   * Vector of file paths, a Vector of their Java encodings, and a manifest Class-Path.
   * extractContainerEntries adds to all three; processArgSourceFile adds only to the first two.
   */
  private Vector             srcFileList                = new Vector();
  private Vector             containerFileList          = new Vector();
  private Vector             srcFileListClasspath       = new Vector();
  private int                numFiles                   = 0;
  private boolean            helpDone                   = false;
  private int                globalFile                 = -1;
  private boolean            callSqlj                   = false;
  private int                errorStatus                = SUCCESS;
  private int                webEnv                     = OC4J;
  private Vector             filesToPrecompile          = new Vector();
  /**
   * Element 0 is the temporary directory and element 1 is the container copy, with extracted files
   * after them. createResultsFile and cleanupAfterContainer rely on that order.
   */
  private Vector             filesToCleanup             = new Vector();
  private Vector             tmpFiles                   = new Vector();
  private static final String MSG_FILE = "oracle.jsp.tools.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle (MSG_FILE);
  private static final String MSG1_FILE = "oracle.jsp.app.LocalStrings";
  private static ResourceBundle msgs1 = ResourceBundle.getBundle (MSG1_FILE);

  static Class outputStreamClass, stringClass, stringArrayClass;

  /////////////////////////////////////////////////
  public static void main (String argv[])
  {
    // The return code becomes the process exit status. On POSIX systems a negative code shows as
    // 256 plus the code, so JAVAC_ERROR (-3) exits as 253.
    System.exit(mainLogic(argv));
  }

  /////////////////////////////////////////////////
  //When called as a library, don't exit, just return exit code.
  public static int mainLogic (String args[])
  {
    // Each call builds a fresh instance, so a nested run starts from the initParser defaults and
    // receives only its argument list.
    Jspc j = new Jspc();
    j.initParser();
    return j.translate(args);
  }

  /////////////////////////////////////////////////
  private void initParser() {
    verifyJDKversion();

    param_synonym[0] = new String[]{"-d", "-h"};
    param_synonym[1] = new String[]{"-dir", "-help"};

    //Params with string pairs
    param_pair[TITLE] = new String[]{
      "-addclasspath", "-appRoot", "-batchMask",
      "-compiler", "-dir", "-extend",
      "-extraImports", "-implement", "-output",
      "-packageName", "-srcdir",
      "-finallyPopBody", "-tagReuse"};
    param_pair[VALUE] = new String[]{
                 "",   ".",   "", //addcp,approot,batchmask
       "",   ".",   "",   "",   "", //compiler,dir,extend,extraImports,implement
       "",   "",  //output,packageName
       "",  //srcdir
       "", "" //finallyPopBody ,tagReuse
    };

    //Params with true/false values
    param_flag[TITLE] = new String[]{
      "-compileInProcess", "-debug", "-deleteSource",
      "-extres", "-forgiveDupDirAttr", "-help",
      "-ignoreByteOrderMark",
      "-noCompile", "-noTldXmlValidate",
      "-oldIncludeFromTop", "-preserveTemp",
      "-reduceTagCode", "-reqTimeIntrospection",
      "-staticTextInChars", "-staticTextInOwnClass",
      "-useOldCompiler", "-verbose",
      "-version", "-xmlValidate",
      "-excludeFileExtInClassname"};
    param_flag[VALUE] = new String[]{    //T/F values
      "true", "false", "false",
      "false", "false", "false",
      "false",
      "false", "false",
      "false", "false",
      "false", "false",
      "false", "false",
      "false", "false",
      "false", "false",
      "false"};
  }

  /////////////////////////////////////////////////
  /**
   * Does all the work.
   *
   * @arg args array of strings from command line used to control ojspc
   * @return integer error status: see constants in this class
   */
  public int translate(String args[]) {
    webEnv = determineWebEnv();

    //Static text is generated in chars by default only outside OC4J
    if (webEnv == OC4J) {
      param_flag[VALUE][STATICTEXTINCHARS] = "false";
    }
    else {
      param_flag[VALUE][STATICTEXTINCHARS] = "true";
    }

    //Set params from commandline
    processArgs(args);

    //There is a problem with the arguments so return
    if (errorStatus != SUCCESS) {
      if(!helpDone) printLongHelp();
      return errorStatus;
    }

    //No files to translate; just return. (Not an error.)
    if(!(srcFileList.size() > 0) && !(containerFileList.size() > 0)) {
      //Print help to commandline
      if(!helpDone) printLongHelp();
      return SUCCESS;
    }

    //If srcFileList, then there is one or more source files (batch) to
    //translate.
    if (srcFileList.size() > 0) {
      processSourceFiles();
    }

    //Containers for processing (e.g. for .war, .ear, or .jar)
    if (containerFileList.size() > 0) {
      processContainers();
    }

    return errorStatus;
  }

  /**
   *   Check consistency of pages encoding
   */
  private boolean isConsistentPagesJdkEncoding()
  {
	  // Within each slot, the first non-empty encoding is the reference, and any later non-empty
	  // entry that differs fails the check. Empty slots pass, and different slots may differ.
	  for (int i=0;i<pagesJdkEncoding.size();i++)
	  {
	      Vector v = (Vector)pagesJdkEncoding.get(i);
	      if (v!=null && v.size()>0)
	      {
	    	  String jdkEncoding = (String)v.get(0);
	    	  for (int j=1;j<v.size();j++)
	    	  {
	    		if (jdkEncoding!=null && jdkEncoding != "")
	    		{
	    			if (!jdkEncoding.equals(v.get(j).toString())){
	    				return false;
	    			}
	    		}else if (v.get(j)!=null && v.get(j).toString() != "")
	    		{
	    			jdkEncoding = v.get(j).toString();
	    		}
	    	  }
	      }
	  }
	  return true;
  }

  /**
   * Remove the temporary directory and all files and subdirectories within
   * it.
   *
   */
  private void cleanupAfterContainer() {
    if(filesToCleanup.size() <= 0) return; //nothing to do

    //The user wishes to save the file structure
    if(param_flag[VALUE][PRESERVETEMP].equals("true")) {
      return;
    }

    // Delete all files and directories created by this App
    // The intelligent/tricky part is doing it in the correct order
    // we ordered the list in the way that this would work

    //Delete all files you need to delete
    if(containerFileList.size() > 0)
      System.out.println(msgs.getString("removing_sandbox"));
    // Entries are deleted from the end of the list. After each file, its parent directories up to
    // and including the temporary directory (element 0) are tried too. File.delete fails on a
    // non-empty directory, so each directory goes only once its last file is gone. The loop ends
    // when element 0 itself has been removed.
    while(filesToCleanup.size() > 0) {
      //grab first file in list, this describes the directory that we need
      //to eventually delete
      File fFirst = (File) filesToCleanup.firstElement();
      //grab last file in list
      File fLast = (File) filesToCleanup.lastElement();

      //delete last file from vector and from file system
      fLast.delete();
      filesToCleanup.removeElementAt(filesToCleanup.size() - 1);

      //if the last file shares the path of the first file, then visit the 
      //parent folders too
      if (fLast.getAbsolutePath().startsWith(fFirst.getAbsolutePath())) {
        //delete all parent files moving upwards to the first file's dir as above
        while(fLast.getParentFile().getAbsolutePath().startsWith(fFirst.getAbsolutePath()) != false &&
              fLast.getAbsolutePath() != null) {
          fLast = fLast.getParentFile();
          fLast.delete();
        }
      }
    }
  }

  /**
   * Pack the files of the temporary directory into the resulting container
   * file.
   *
   */
  private boolean createResultsFile(String fname) {
    // This runs only after processContainer has filled filesToCleanup: element 0 is the temp dir,
    // and element 1 is the container copy, which is removed below.
    File tmpdir = (File) filesToCleanup.firstElement();
    File mf     = null;

    try {
      //Output filename given with -output; default is input container file name.
      File resultsFile;
      if(!param_pair[VALUE][OUTPUT].equals(""))
        resultsFile = new File(param_pair[VALUE][OUTPUT]);
      else
        resultsFile = new File(fname);

      File pagesFile   = File.createTempFile("tmp", "");

      System.out.println(MessageFormat.format
        (msgs.getString("creating_container"),
	 new Object[] {resultsFile.getAbsolutePath()}));

      //Confirm that the file is writeable.
      if(resultsFile.isFile() || resultsFile.isDirectory()) {
        if(!resultsFile.canWrite()) {
          System.out.println(MessageFormat.format
            (msgs.getString("readonly_file"),
	     new Object[] {resultsFile.getAbsolutePath()}));
          errorStatus = FILE_ERROR;
          return false;
        }
        else
          resultsFile.delete();
      }

      //See if the manifest is present, if so, add it
      for(int i = 0; i < srcFileList.size() && mf == null; i++) {
        Vector entries = (Vector) srcFileList.get(i);
        for(int j = 0; j < entries.size() && mf == null; j++) {
          String entryName = new String(entries.get(j).toString());

          //Remove MANIFEST from other files stored in temp directory
          //and mark that the file will have to be merged with one in the
          //jar file.
          if(entryName.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
            mf = new File(entryName);
            entries.remove(j);
            break;
          }
        }
      }

      JarOutputStream resultsOut;
      if (mf == null)
        //No Manifest file to merge in:
        resultsOut = new JarOutputStream(new FileOutputStream(resultsFile));
      else {
        //Merge with existing Manifest file in the jar file:
        resultsOut = new JarOutputStream(new FileOutputStream(resultsFile),
                                         new Manifest(new FileInputStream(mf)));
        mf.delete();
      }
      JarOutputStream pagesResultsOut
                      = new JarOutputStream(new FileOutputStream(pagesFile));

      try {
      anythingWorthSavingNested = false;

      //Remove the container copy
      File containerCopy = (File) filesToCleanup.get(1);
      filesToCleanup.removeElementAt(1);
      containerCopy.delete();

      putFilesIntoResultsFile(resultsOut, pagesResultsOut, tmpdir, tmpdir);

      //If anything to add, then add it.
      //JSPs and tag files are added separately.
      if(anythingWorthSavingNested) {
        pagesResultsOut.close();

        //add pages file into results file
        putFileIntoResultsFile(resultsOut, pagesFile.getAbsolutePath(), "_pages/__oracle_jsp_" + resultsFile.getName().substring(0,resultsFile.getName().lastIndexOf(".") >= 0 ? resultsFile.getName().lastIndexOf(".") : resultsFile.getName().length()) + ".jar", false);
      }

      pagesFile.delete();
      resultsOut.close();

      return true;
      }
      finally {
        try { pagesResultsOut.close(); } catch(IOException e) { }
        try { resultsOut.close(); } catch(IOException e) { }
        pagesFile.delete();
      }
    }
    catch(FileNotFoundException fnfe) {
      System.err.println(fnfe);
      fnfe.printStackTrace();
      errorStatus = FILE_ERROR;
      return false;
    }
    catch(IOException ioe) {
      System.err.println(ioe);
      ioe.printStackTrace();
      errorStatus = FILE_ERROR;
      return false;
    }
  }

  private void putFileIntoResultsFile(JarOutputStream resultsOut,
                                      String tmpFileName,
                                      String resultEntryName,
                                      boolean nestedContainer)
                                      throws FileNotFoundException, IOException {
    byte[] b                 = new byte[BUF_SIZE];
    int    len               = 0;
    // Anything that is not a regular file is skipped without an entry, so a missing path is not an
    // error here.
    File   f                 = new File(tmpFileName); 
    if (!f.isFile())
    	return;
    FileInputStream in       = new FileInputStream(tmpFileName);      
    
    if(param_flag[VALUE][VERBOSE].equals("true")) {
      if(nestedContainer)
        System.out.println(MessageFormat.format
          (msgs.getString("adding_to_nested_container"),
	   new Object[] {resultEntryName}));
      else
        System.out.println(MessageFormat.format
          (msgs.getString("adding_to_container"),
	   new Object[] {resultEntryName}));
    }

    ZipEntry e = new ZipEntry(resultEntryName);
    try {
      resultsOut.putNextEntry(e);

      while ((len = in.read(b)) > -1)
        resultsOut.write(b, 0, len);
    }
    finally {
      in.close();
    }
  }

  private void putFilesIntoResultsFile(JarOutputStream resultsOut,
                                       JarOutputStream pagesResultsOut,
                                       File dirname, File basedirname) {
    try {
      if(!dirname.isDirectory())
        return;

      // First pass, effective only once because each list is emptied as it goes. The extracted
      // container entries go back at the top level of the result under their path relative to the
      // base directory, and are then deleted from disk. Sources are left out when -deleteSource is
      // set. A file that cannot be deleted ends the walk with FILE_ERROR.
      for (int i = 0; i < srcFileList.size(); i ++) 
      {
    	  Vector v = (Vector)srcFileList.get(i);
          while (v.size() > 0)
          {
        	  String s = (String)v.get(0);
        	  File file = new File(s);    	
        	  if(!isSource(s) || !param_flag[VALUE][DELETESOURCE].equals("true")) {        	  
        		  // Base "/tmp/t1" and file "/tmp/t1/WEB-INF/web.xml" give "WEB-INF/web.xml". The
        		  // +1 drops the separator after the base.
        		  String relName           = new String (s.substring(basedirname.getCanonicalPath().length() + 1));
        		  putFileIntoResultsFile(resultsOut, s, relName, false);
        	  }        	  
        	  if (!file.delete()) throw new IOException();
        	  if (file.exists()) throw new IOException();
        	  v.remove(0);
          }
      }           
      // Second pass: whatever is still in the tree goes into the nested pages jar, with '/'
      // separators as zip entry names use. Subdirectories are walked before they are deleted, so
      // each one is empty by the time its own delete runs.
      File dir = new File(dirname.getCanonicalPath());	
   	
      File[] f = dir.listFiles();    

      for(int i = 0; f.length > 0 && i < f.length && f[i] != null; i++) 
      {   
    	if(f[i].isDirectory())
    	  putFilesIntoResultsFile(resultsOut, pagesResultsOut, f[i], basedirname);

        if (f[i].isFile() && ((!isSource(f[i].getName())) ||
        	(isSource(f[i].getName())) && (!param_flag[VALUE][DELETESOURCE].equals("true")))) 
        {
       	  FileInputStream in = new FileInputStream(f[i]);
       	  in.close();
          String relPath     = new String(f[i].getCanonicalPath().substring
                               (basedirname.getCanonicalPath().length() + 1));          
          String fullPath    = new String(f[i].getCanonicalPath());
          String entryName   = new String(relPath.replace(File.separatorChar,
                                                            '/'));          
          putFileIntoResultsFile(pagesResultsOut, fullPath, entryName, true);
          anythingWorthSavingNested = true;
        }

        // With -preserveTemp the walked files stay on disk, matching cleanupAfterContainer, which
        // then does nothing.
        if(param_flag[VALUE][PRESERVETEMP].equals("false"))
          f[i].delete();
        
        f[i] = null; //to the GC's delight
      }
    }
    catch (FileNotFoundException fnfe) {
      System.err.println(new StringBuffer().append("Caught FileNotFoundException in " + "Jspc.putFilesIntoResultsFile():").append(fnfe).toString());
      errorStatus = FILE_ERROR;
    }
    catch (IOException ioe) {
      System.err.println(new StringBuffer().append("Caught IOException in " + "Jspc.putFilesIntoResultsFile():").append(ioe).toString());
      errorStatus = FILE_ERROR;
    }
  }

  private void printNestedVectors(String s, Vector v) {
    System.err.println(new StringBuffer().append("DEBUG: *****" + " [" + s + "] start").toString());
    System.err.println(new StringBuffer().append("DEBUG: Jspc.printNestedVector() #entries[" + v.size() + "]").toString());
    for(int i = 0; i < v.size(); i++) {
      System.err.println(new StringBuffer().append("DEBUG: Entry " + i + " start").toString());
      Vector inner = (Vector) v.get(i);
      if(inner != null) {
        for(int j = 0; j < inner.size(); j++) {
          System.err.println("DEBUG:   [" + i + "][" +j + "]=[" + inner.get(j) + "]");
        }
      }
      else {
        System.err.println("DEBUG: Skipping null entry...");
      }
      System.err.println(new StringBuffer().append("DEBUG: Entry " + i + " end").toString());
    }
    System.err.println(new StringBuffer().append("DEBUG: *****" + " [" + s + "] end").toString());
  }

  /**
   * Extracts files into the appRoot directory
   * @return false if an error occurred
   */
  private boolean processContainer(String fname) {
    ZipFile z;
    File    f;

      try {
        f = new File(fname);
        // Opening the file as a ZipFile is the container test. An IOException here or later
        // reports bad_container_file and sets helpDone, so no usage text follows.
        z = new ZipFile(f); //Test to see if the file is a container.
        z.close();

        System.out.println(MessageFormat.format
          (msgs.getString("container_detected"),
	   new Object[] {fname}));

        //Create temporary directory in which to store contents
        File tempDir = File.createTempFile("tmp", "");
        tempDir.delete();
        tempDir.mkdirs();

        //Store temporary structure for removal on exit
        filesToCleanup.add(tempDir);

        //If directory, then set that to application root to fill in with what we unzip
        if (tempDir.isDirectory()) {
          checkAppRoot(tempDir.getAbsolutePath());
          param_pair[VALUE][DIR] = tempDir.getAbsolutePath();
          param_pair[VALUE][SRCDIR] = tempDir.getAbsolutePath();
          initAppRootResource(); //ready the resource objects
        }

        File containerCopy = new File(new StringBuffer().append(tempDir.getCanonicalPath())
                                                        .append(File.separator)
                                                        .append(f.getName())
                                                        .toString());
        System.out.println(msgs.getString("making_sandbox"));
        // Extraction works from the copy, so entries land beside it in the temp dir. The copy must
        // be added second, right after the temp dir.
        if(!copyFile(f, containerCopy)) { errorStatus = FILE_ERROR; return false; }
        filesToCleanup.add(containerCopy);

        if(!param_flag[VALUE][VERBOSE].equals("true")) //Show verbose one before
          System.out.println(msgs.getString("expanding_container"));

        // Slot 0 is the one this call creates, because processContainers takes this path only when
        // srcFileList is empty.
        if(!extractContainerEntries(containerCopy, 0)) {
          errorStatus = FILE_ERROR;
          cleanupAfterContainer();
          return false;
        }

        processSourceFiles();

        //Get rid of file extracted to temp dir -- includes .res files.
        while (tmpFiles.size() > 0) {
          File tmpFile = new File((String)tmpFiles.get(0));
          tmpFile.delete();
          tmpFiles.removeElementAt(0);
        }

        //Recreate the file out of the temp directory
        if(errorStatus == SUCCESS && anythingWorthSaving)
          createResultsFile(fname);

        //Cleanup after ourselves.
        cleanupAfterContainer();

        return true;
      } 
      catch (IOException ioe) {
        System.out.println(MessageFormat.format
          (msgs.getString("bad_container_file"),
	   new Object[] {fname}));
    	errorStatus = FILE_ERROR;
    	helpDone = true;
    	return false;
      }
  }

  private boolean processContainers() {

    // A single container with no loose sources is handled in this instance. Otherwise each
    // container gets its own nested run, so their option tables and file lists do not mix.
    if(containerFileList.size() == 1 && srcFileList.size() == 0) {
      String fname = (String) containerFileList.firstElement();
      return processContainer(fname);
    }

    else {
      //Run a separate translator for each container
      for(int i = 0; i < containerFileList.size() && errorStatus == SUCCESS; i++) {
        String fname = (String) containerFileList.get(i);

        //Determine Array options going to the nested translator
        String[] cmd = new String[9]; // worst case of -extend -cp -v -delSrc -bt file.[war|ear]
        int n = 0;

        cmd[n++] = "-extend";
        cmd[n++] = ORION_JSP_BASE;

        if(!param_pair[VALUE][ADDCLASSPATH].equals("")) {
          cmd[n++] = "-addclasspath";
          cmd[n++] = param_pair[VALUE][ADDCLASSPATH];
        }

        if(param_flag[VALUE][VERBOSE].equals("true"))
          cmd[n++] = "-verbose";

        if(param_flag[VALUE][DELETESOURCE].equals("true"))
          cmd[n++] = "-deleteSource";

        if(!param_pair[VALUE][BATCHMASK].equals("")) {
          cmd[n++] = "-batchMask";
          cmd[n++] = param_pair[VALUE][BATCHMASK];
        }

        cmd[n++] = fname;

        String[] argSubSet = new String[n];
        for(int k = 0; k < argSubSet.length; k++)
          argSubSet[k] = cmd[k];

        Jspc me = new Jspc();
        int rc = me.mainLogic(argSubSet); //streams, no EXEC!

        // A nested status above 0 is ignored and SUCCESS (0) is copied, so only a negative code
        // stops the loop.
        if(rc > 0) ;
        else errorStatus = rc;
      } //for

      if(errorStatus == SUCCESS) {
        anythingWorthSaving = true;
        return true;
      }
      else
        return false;
    } //else more than one container or there are both src files and containers
  }
  /////////////////////////////////////////////////
  private boolean processSourceFiles() {
    //Store the user information so it can be added to later
    //Grab the classpath of this environment so as to not leave out the
    //original settings.
    initClasspath();
    initAppRootResource(); //set up all attributes

    //Handling arguments causes an error
    if(errorStatus != SUCCESS)
      return false;

    //Setup parms for Parser
    setupParms();

    //Handling arguments causes an error
    if(errorStatus != SUCCESS)
      return false;

    //Translate the global.jsa first b/c globals can change
    //settings for other pages.
    if(globalFile != -1) {
      Vector v = (Vector)srcFileList.get(globalFile);
      tmpFiles.add(jspTranslate(v.get(0).toString()));
    }

    //Translate the sources.
    if (srcFileList.size() > 1)
      System.out.println(MessageFormat.format
        (msgs.getString("start_translation_batch"),
	 new Object[] {new Integer(srcFileList.size())}));
    // Slots are visited in order. Within a slot, translation stops at the first error, and only
    // batch-mask matches outside any WEB-INF path are translated.
    for (int i = 0; i < srcFileList.size(); i ++) 
    {
    	Vector v = (Vector)srcFileList.get(i);
        
      for(int j = 0; j < v.size() && errorStatus == SUCCESS; j++) 
      {
        String s = v.get(j).toString();
        if(i != globalFile) 
        {	
        	if (isSource(s)){
	        	if ((s.indexOf("WEB-INF") == -1))
	        		tmpFiles.add(jspTranslate(s));        	
        	}
        }
      }
    }

    if(errorStatus != SUCCESS) {
      return false;
    }

	// A mismatch in encodings is reported with the JAVAC_ERROR status.
	if (!isConsistentPagesJdkEncoding())
	{
		System.err.println(msgs.getString("not_consistent_encoding"));
	      errorStatus = JAVAC_ERROR;
	      return false;
	}
    //Give progress msg to the user.
    if(param_flag[VALUE][VERBOSE].equals("true") && numFiles > 0) {
      System.out.println(MessageFormat.format(msgs.getString("jsp_translate"),
	new Object[] {new Integer(numFiles)}));
    }

    //If there is a SQLJ file, call SQLJ.
    if(callSqlj) {
      // SQLJ gets the whole tmpFiles list. sqljTranslate rewrites .sqlj entries in that same list
      // to .java, which is how javaCompile later finds the generated files.
      for (int i = 0; i < srcFileList.size(); i ++) 
      {
    	Vector encodings = (Vector)pagesJdkEncoding.get(i);
    	if (tmpFiles!=null&&encodings!=null&&tmpFiles.size() >0&&encodings.size()>0)
    		sqljTranslate(tmpFiles,encodings.get(0).toString());
      }
      if(errorStatus == SQLJ_ERROR)
        return false;
    }

    //Don't call 'javac' if 'nocompile' options specified
    if(param_flag[VALUE][NOCOMPILE].equals("true"))
      return true;

    javaCompile(tmpFiles);

    return true;
  }

  /**
   * Copies one file to another.
   * @param fSrc Existing file to read from
   * @param fDest File to create and write to.
   */
  private boolean copyFile(File fSrc, File fDest) {
    try {
      FileInputStream in = new FileInputStream(fSrc);
      FileOutputStream out = new FileOutputStream(fDest);
      byte[] buf = new byte[BUF_SIZE];
      int count = 0;
      while( (count = in.read(buf)) > 0) {
        out.write(buf, 0, count);
      }
      in.close();
      out.close();
    }
    catch(IOException ioe) {
      System.err.println("Caught IOException in Jspc.copyFile() while copying " + fSrc + " to " + fDest + ": " + ioe);
      return false;
    }
    return true;
  }

  /**
   * Unzip a container file next to it.  Nested .war files of an .ear are
   * translated by a nested translator, and the Class-Path of a nested
   * manifest is recorded.
   * @param f zip file to extract
   * @param stackDepth index of the source file list to fill
   */
  private boolean extractContainerEntries(File f, int stackDepth) 
  {
    ZipFile z = null;
    try {
      z = new ZipFile(f);
      Enumeration e = z.entries();
      String containerPath = new String();
      String entryName = new String();
      String outPath = new String();
      // Each call opens a new slot in the three parallel lists. stackDepth must be that slot's
      // index, because every extracted file is recorded at stackDepth.
      srcFileList.add(new Vector());
      srcFileListClasspath.add(new String(""));
      pagesJdkEncoding.add(new Vector());
      while(e.hasMoreElements()) 
      {
        containerPath = f.getCanonicalPath();
        entryName = e.nextElement().toString();
        // Copy "/tmp/t1/shop.war" with entry "WEB-INF/web.xml" gives "/tmp/t1/WEB-INF/web.xml".
        // The '/' in the entry name is converted only when a File is built.
        outPath = containerPath.substring(0, containerPath.lastIndexOf(File.separator))
                  + File.separator + entryName;

        //Entries must stay inside the directory the container is extracted to
        String extractDir = f.getCanonicalFile().getParentFile().getCanonicalPath();
        // Canonical paths resolve ".." and links, so an entry such as "../x.jsp" ends up outside
        // extractDir and aborts the whole extraction with an IOException, making this method
        // return false. The separator is appended before the prefix test so that an extract
        // directory "/tmp/t1" does not accept "/tmp/t12/a.jsp".
        String entryPath = new File(outPath.replace('/', File.separatorChar)).getCanonicalPath();
        if(!entryPath.equals(extractDir) &&
           !entryPath.startsWith(extractDir.endsWith(File.separator)
                                 ? extractDir : extractDir + File.separator)) {
          throw new IOException("Entry is outside of the extraction directory: " + entryName);
        }

        if(param_flag[VALUE][VERBOSE].equals("true"))
          System.out.println(MessageFormat.format
            (msgs.getString("extracting_entry_from_container"),
	     new Object[] {outPath}));

        // An entry name ending in '/' is a directory entry and only creates the directory.
        if(outPath.endsWith(File.separator) || outPath.endsWith("/")) 
        {
          File fDest = new File(outPath.replace('/', File.separator.charAt(0)));
          fDest.mkdirs(); //create directory if it doesnt already exist
        }
        else 
        {
          if(outPath.lastIndexOf(File.separator) >= 0) {
            String parentPathname = new String(outPath.substring(0, outPath.lastIndexOf(File.separator)));
            File parentDir = new File(outPath).getParentFile();
            parentDir.mkdirs(); //create parent directory if it doesnt already exist
          }

          File fDest = new File(outPath.replace('/', File.separator.charAt(0)));
          fDest.createNewFile();
          filesToCleanup.add(fDest);
          InputStream in = z.getInputStream(z.getEntry(entryName));
          FileOutputStream fout = new FileOutputStream(fDest);

          byte[] buffer = new byte[BUF_SIZE];
          int c;
          while ((c = in.read(buffer)) != -1) {
            fout.write(buffer,0,c);
          }
          in.close();
          fout.close();
          Vector v = (Vector)srcFileList.get(stackDepth);
          v.add(outPath);
          v = (Vector)pagesJdkEncoding.get(stackDepth);
          // Every extracted file is recorded with the default page encoding in its Java form,
          // falling back to the IANA name when there is no conversion.
          if (JspUtil.convIANAtoJavaEncoding(defaultPageEncoding, false) == null)
        	  v.add(defaultPageEncoding);
          else
        	  v.add(JspUtil.convIANAtoJavaEncoding(defaultPageEncoding, false));

          try
          {
            // Every extracted file is probed as a zip. ZipException means it is not one and is
            // ignored. Any other IOException ends the whole extraction.
            ZipFile nestedZip = new ZipFile(fDest); //Test to see if entry is a container.

            //If this is an .ear, call ourselves again for each war entry
            if(containerPath.toLowerCase().endsWith(".ear") &&
               outPath.toLowerCase().endsWith(".war") &&
               fDest.getAbsolutePath().indexOf("WEB-INF") == -1) {

              //Determine Array options going to the nested translator
              String[] cmdline = new String[11]; // worst case of -extend -appRoot -cp -v -delSrc -bt file.war
              int n = 0;

              cmdline[n++] = "-extend";
              cmdline[n++] = ORION_JSP_BASE;

              cmdline[n++] = "-appRoot";
              cmdline[n++] = outPath.substring(0, outPath.lastIndexOf(File.separator));

              if(!param_pair[VALUE][ADDCLASSPATH].equals("")) {
                cmdline[n++] = "-addclasspath";
                cmdline[n++] = param_pair[VALUE][ADDCLASSPATH];
              }

              if(param_flag[VALUE][VERBOSE].equals("true"))
                cmdline[n++] = "-verbose";

              if(param_flag[VALUE][DELETESOURCE].equals("true"))
                cmdline[n++] = "-deleteSource";

              if(!param_pair[VALUE][BATCHMASK].equals("")) {
                cmdline[n++] = "-batchMask";
                cmdline[n++] = param_pair[VALUE][BATCHMASK];
              }

              cmdline[n++] = outPath;

              String[] argSubSet = new String[n];
              for(int k = 0; k < argSubSet.length; k++)
                argSubSet[k] = cmdline[k];

              Jspc me = new Jspc();
              int rc = me.mainLogic(argSubSet); //streams, no EXEC!

              if(rc > 0) ;
	          else errorStatus = rc;

              if(errorStatus == SUCCESS) {
                anythingWorthSaving = true;
              }
            }

            if(fDest.getAbsolutePath().indexOf("META-INF/MANIFEST.MF") != -1) {
              srcFileListClasspath.set(stackDepth, extractManifestClasspath(fDest));
            }

            nestedZip.close();
          }
          catch(ZipException ze) { }
        }
      }
      z.close();
    }
    catch(IOException ioe) {
      System.err.println(ioe);
      ioe.printStackTrace();
      try { if(z != null) z.close(); } catch(IOException e) { }
      return false;
    }

    return true;
  }

  private String extractManifestClasspath(File fDest) {
    try {
      BufferedReader br = new BufferedReader(new FileReader(fDest));
      String line = new String();
      String classPath = new String();
      line = br.readLine();

      while(line != null) {
        if(line.startsWith("Class-Path:")) {
          // "Class-Path:" is 11 characters, and the value keeps its leading space. Later lines
          // starting with one space are joined without that space, so "Class-Path: lib/a.jar li"
          // followed by " b/b.jar" gives " lib/a.jar lib/b.jar".
          classPath = line.substring(11);
          //Append all following lines that begin with a space
          do {
            line = br.readLine();
            if(line != null && line.startsWith(" "))
              classPath += line.substring(1);
          } while(line != null);
          return classPath;
        }

        line = br.readLine();
      }
      return ""; //no classPath entry found
    }
    catch(IOException io) {
      return ""; //no classPath entry found
    }
  }

  /////////////////////////////////////////////////

  /**
   *  Get the command line strings and check validity. Default values
   *  are set.
   *
   * @arg args array of char strings from the command line
   */
  private void processArgs(String[] args)
  {
    try 
    {
      // With no arguments errorStatus stays SUCCESS, and translate then returns SUCCESS with no
      // files. helpDone keeps the help from printing twice.
      if(args.length == 0) {
        printLongHelp();
        return;
      }

      //Switch over to long args first.
      for(int i = 0; i < args.length; i++) {
        if(args[i] != "")
          for(int j = 0; j < param_synonym.length; j++) {
            if(args[i].equalsIgnoreCase(param_synonym[0][j]))
              args[i] = param_synonym[1][j];
          }
      }

      //TRUE/FALSE parameters
      for(int i = 0; i < args.length; i++) {
        if(args[i] != "")
          for(int j = 0; j < param_flag[TITLE].length; j++) {
            // Flags can only be switched on. A flag is true without its option only through its
            // default, as with -compileInProcess.
            if(args[i].equalsIgnoreCase(param_flag[TITLE][j])) {
              param_flag[VALUE][j] = "true";
              args[i] = "";
              break;
            }
          }
      }

      //Pairs of values
      for(int i = 0; i < args.length; i++) {
        if(args[i] != "")
          for(int j = 0; j < param_pair[TITLE].length; j++) {
            if(args[i].equalsIgnoreCase(param_pair[TITLE][j])) {
              // The value is the following argument, whatever it is. A pair option given last
              // indexes past the array and is reported by the bad_opt_list catch below.
              param_pair[VALUE][j] = args[i+1];
              args[i] = "";
              args[i+1] = "";
              break;
            }
          }
      }

      //SQLJ parameters
      for(int i = 0; i < args.length; i++) {
        if(args[i] != "" && args[i].startsWith("-S")) {
          // An -S option takes the next argument as its value unless that starts with '-'. "-S-opt
          // v" is passed to SQLJ as "-opt=v". An -S option given last hits the bad_opt_list catch.
          if(args[i+1].startsWith("-")) {
            setSqljArg(args[i], null);
            args[i] = "";
          }
          else {
            setSqljArg(args[i], args[i+1]);
            args[i] = "";
            args[i+1] = "";
          }
        }
      }

      //Print simple messages and exit
      if(param_flag[VALUE][HELP].equals("true")){
        printLongHelp();
        errorStatus = ARG_ERROR;
        return;
      }
      if(param_flag[VALUE][VERSION].equals("true")){
        printVersion();
        errorStatus = ARG_ERROR;
        return;
      }

      //Check all the directory params
      int[] tmpArgs = {APPROOT, DIR, SRCDIR};
      for(int j = 0; j < tmpArgs.length; j++) {
        if(!param_pair[VALUE][tmpArgs[j]].equals("")) {
          File f = new File(param_pair[VALUE][tmpArgs[j]]);
          if(!f.isDirectory()) {
            System.err.println(MessageFormat.format
              (msgs.getString("dir_not_exist"),
	       new Object[] {param_pair[VALUE][tmpArgs[j]]}));
            errorStatus = ARG_ERROR;
            return;
          }
        }
      }

      //Match all arguments with batchMask file name
      if(param_pair[VALUE][BATCHMASK].equals("")) {
        defineSourceFile("*.sqljsp");
        defineSourceFile("*.sqlj");
        defineSourceFile("*.jsp");
        defineSourceFile("*.jspx");
        defineSourceFile("*.java");
        defineSourceFile("*.jsa");
      }
      else
        defineSourceFile(param_pair[VALUE][BATCHMASK]);

      //Make sure compilers are set right
      if(!param_pair[VALUE][COMPILER].equals("") &&
         param_flag[VALUE][USEOLDCOMPILER].equals("true")) {
        System.err.println(msgs1.getString("too_many_compilers"));
        errorStatus = ARG_ERROR;
        return;
      }
      else if(!param_pair[VALUE][COMPILER].equals("")) {
        boolean validCompiler = false;
        String[] compilerNames = {"modern", "classic", "ojc", "javac", "jikes"};

        for (int i=0; i < 5 && !validCompiler; i++) {
          if (param_pair[VALUE][COMPILER].equalsIgnoreCase(compilerNames[1]))
            param_flag[VALUE][COMPILEINPROCESS] = "true";
          if (param_pair[VALUE][COMPILER].equalsIgnoreCase(compilerNames[4]))
            param_flag[VALUE][COMPILEINPROCESS] = "false";
          if (param_pair[VALUE][COMPILER].equalsIgnoreCase(compilerNames[i])){
            validCompiler = true;
          }
        }

        if(!validCompiler)
        {
          System.err.println(MessageFormat.format
            (msgs1.getString("bad_compiler"),
	     new Object[] {param_pair[VALUE][COMPILER]}));
          errorStatus = ARG_ERROR;
          return;
        }
      }

      //Parse through the rest of the arguments.
      for(int i = 0; i < args.length; i++) {
        // A file that matches a batch mask is taken as a source even if it is a zip. Only files
        // that match no mask are probed as containers.
        if(args[i] != "" && checkFile(args[i])) {
          //Simple source files
          if(isSource(args[i])) {
            if(!processArgSourceFile(args[i])) {
              errorStatus = FILE_ERROR;
              return;
            }
            args[i] = "";
          }
          //Sub-containers such as jar, ear, war
          else if(isContainer(args[i])) {
            if(!processArgContainer(args[i])) {
              errorStatus = FILE_ERROR;
              return;
            }
            args[i] = "";
          }
          else {
            System.out.println(MessageFormat.format
              (msgs.getString("bad_container_file"),
	       new Object[] {args[i]}));
            errorStatus = FILE_ERROR;
            helpDone = true;
            return;
          }
        }
      }

      //See if anything remains
      for(int i = 0; i < args.length; i++) {
        if(!args[i].equals("")) {
          errorStatus = FILE_ERROR;
          return;
        }
      }

      //Error-prone combinations
      if((containerFileList.size() > 1) &&
         (!param_pair[VALUE][IMPLEMENT].equals(""))) {
        System.err.println(msgs.getString("invalid_container_args"));
        errorStatus = ARG_ERROR;
        return;
      }

      // -output names one result file, so it is accepted only for a single container or a single
      // source argument, never a mix.
      if((!param_pair[VALUE][OUTPUT].equals("")) &&
         ((containerFileList.size() > 1) || (srcFileList.size() > 1) ||
          ((containerFileList.size() > 0) && (srcFileList.size() > 0)))) {
        //-output only with a single container (cannot do both sources and containers, or more than one container)
        System.err.println(msgs.getString("invalid_container_args"));
        errorStatus = ARG_ERROR;
        return;
      }
    }
    //Sometimes the user tries to index an array too far -- we need to catch this.
    catch(ArrayIndexOutOfBoundsException oob) {
      System.err.println(msgs.getString("bad_opt_list"));
      errorStatus = ARG_ERROR;
      return;
    }
    catch(Exception e) {
      System.err.println(msgs.getString("option_error") + e);
      errorStatus = ARG_ERROR;
      return;
    }
  }

  /////////////////////////////////////////////////
  // HELP
  /////////////////////////////////////////////////
  /**
   * Prints long help syntax.
   */
  private void printLongHelp() {
    // helpDone is set first, so callers that check it never print the usage twice.
    helpDone = true;

    System.out.println("Usage: ojspc <options> < file list> ");
    System.out.println(msgs.getString("options"));
    System.out.println(new StringBuffer().append("  -addclasspath <classpath>    ").append(msgs.getString("classpath")).toString());
    System.out.println(new StringBuffer().append("  -appRoot <path>              ").append(msgs.getString("approot")).toString());
    System.out.println(new StringBuffer().append("  -batchMask < file pattern>    ").append(msgs.getString("batchmask")).toString());
    System.out.println(new StringBuffer().append("  -d <directory>               ").append(msgs.getString("directory")).toString());
    System.out.println(new StringBuffer().append("  -debug                       ").append(msgs.getString("debug")).toString());
    System.out.println(new StringBuffer().append("  -deleteSource                ").append(msgs.getString("deleteSource")).toString());
    System.out.println(new StringBuffer().append("  -extend <class name>         ").append(msgs.getString("extend")).toString());
    System.out.println(new StringBuffer().append("  -extraImports <import list>  ").append(msgs.getString("extraImports")).toString());
    System.out.println(new StringBuffer().append("  -extres                      ").append(msgs.getString("extres")).toString());
    System.out.println(new StringBuffer().append("  -forgiveDupDirAttr           ").append(msgs.getString("forgiveDupDirAttr")).toString());
    System.out.println(new StringBuffer().append("  -implement <class name>      ").append(msgs.getString("implement")).toString());
    System.out.println(new StringBuffer().append("  -noCompile                   ").append(msgs.getString("nocompile")).toString());
    System.out.println(new StringBuffer().append("  -noTldXmlValidate            ").append(msgs.getString("noTldXmlValidate")).toString());
    System.out.println(new StringBuffer().append("  -oldIncludeFromTop           ").append(msgs.getString("oldIncludeFromTop")).toString());
    System.out.println(new StringBuffer().append("  -output <filename>           ").append(msgs.getString("output")).toString());
    System.out.println(new StringBuffer().append("  -packageName <package name>  ").append(msgs.getString("package")).toString());
    System.out.println(new StringBuffer().append("  -reduceTagCode               ").append(msgs.getString("reduceTagCode")).toString());
    System.out.println(new StringBuffer().append("  -reqTimeIntrospection        ").append(msgs.getString("reqTimeIntrospection")).toString());
    System.out.println(new StringBuffer().append("  -S-<option> <value>          ").append(msgs.getString("sqlj_option")).toString());
    System.out.println(new StringBuffer().append("  -srcdir <directory>          ").append(msgs.getString("src_directory")).toString());
    System.out.println("  -tagReuse                    NONE | RUNTIME | COMPILETIME | COMPILETIME_WITH_RELEASE");
    System.out.println(new StringBuffer().append("  -verbose                     ").append(msgs.getString("verbose")).toString());
    System.out.println(new StringBuffer().append("  -version                     ").append(msgs.getString("version")).toString());
    System.out.println(new StringBuffer().append("  -xmlValidate                 ").append(msgs.getString("xmlValidate")).toString());
    System.out.println(new StringBuffer().append("  -excludeFileExtInClassname   ").append(msgs.getString("excludeFileExtInClassname")).toString());
  }

  /////////////////////////////////////////////////
  /**
   * Print version
   */
  private void printVersion() {
    System.out.println ("OC4J JSP Translator 10g (10.0.3.0.0) - Developer Preview");
    System.out.println ("(c) Copyright 2003 Oracle.  All rights reserved.");

    helpDone = true;
  }

  /////////////////////////////////////////////////
  /**
   * Sets an SQLJ argument.
   */
  private void setSqljArg(String arg, String val) {
    // Strips the leading "-S": "-S-opt" with value "v" gives "-opt=v", and without a value it
    // gives "-opt". The list grows by one element per call.
    String argName = arg.substring(2, arg.length());

    String [] newSqljArgList = new String[sqljArgList.length + 1];
    int i;
    for (i=0; i < sqljArgList.length; i++)
      newSqljArgList[i] = sqljArgList[i];
    if (val != null)
      newSqljArgList[i] = new StringBuffer().append(argName).append("=").append(val).toString();
    else
      newSqljArgList[i] = argName;
    sqljArgList = newSqljArgList;
  }

  /////////////////////////////////////////////////
  /**
   * Apply the application root
   *
   * @param dirname application root
   */
  private void checkAppRoot(String dirname) {
    File incDir;

    incDir = new File(dirname);

    if (!incDir.exists()) {
      System.err.println(MessageFormat.format
        (msgs.getString("bad_approot_notexist"),
	 new Object[] {dirname}));
      errorStatus = FILE_ERROR;
      return;
    }

    if (incDir.isFile()) {
      System.err.println(MessageFormat.format
        (msgs.getString("bad_approot_notdir"),
	 new Object[] {incDir}));
      errorStatus = FILE_ERROR;
      return;
    }
    else
      param_pair[VALUE][APPROOT] = dirname;
  }

  /////////////////////////////////////////////////
  /**
   * Is the file a zip file? This is done by trying to read a zip from the file.
   *
   * @param val given filename
   * @return boolean: true if container file; false if not
   */
  private boolean isContainer(String val) {
    try 
    {
        // Any file that java.util.zip can open counts, including .jar files. The extension is not
        // checked.
        ZipFile z = new ZipFile(val);
        z.close();
        return true;
    }
    catch(ZipException ze) { return false; }
    catch(IOException ioe) { return false; }
  }

  /////////////////////////////////////////////////
  /**
   * Will match a filename against the wildcard masks of the batch mask, also
   * check if non-wildcard name is an exact match for the filename.
   */
  private boolean isSource(String val) {
    String token = new String();

    // Each mask is tried in turn against the lowercased name, and the first mask that matches
    // wins. The tokenizer returns '*' and '?' as tokens of their own, so "*.jsp" yields "*" and
    // ".jsp".
    for(int i = 0; i < filesToPrecompile.size(); i++) {
      StringTokenizer st = new StringTokenizer(filesToPrecompile.get(i).toString(),
                                               "*?", true);
      String lowerval = new String(val.toLowerCase());
      //if source dir specified then chop it off before comparing the val to the
      //mask from the batch mask.
      if(!param_pair[VALUE][SRCDIR].equals("") && lowerval.startsWith(param_pair[VALUE][SRCDIR]))
        lowerval = lowerval.substring(param_pair[VALUE][SRCDIR].length() + 1);

      while(st.hasMoreTokens() && lowerval != null && lowerval != "") {
        token = st.nextToken();

        //Single char match
        if(token.compareTo("?") == 0) {
          if(st.hasMoreTokens()) {//do this if we aren't on last char of file
            lowerval = lowerval.substring(1);
            token = "";
          }
          else if(lowerval.length() == 1)
            return true;
          else
            break;
        }
        //Multi char match
        else if(token.compareTo("*") == 0) {
          if(!st.hasMoreTokens())
            return true;

          //get next NON-wildcard token or hit end of match list
          String nextNonWild = st.nextToken();
          while(nextNonWild.equals("*") || nextNonWild.equals("?")) {
            if(!st.hasMoreTokens())
              return true;
            else
              nextNonWild = st.nextToken();
          }

          //test lowerval includes 'nextNonWild'
          int j = lowerval.indexOf(nextNonWild);
          if(j >= 0) {
            lowerval = lowerval.substring(j + nextNonWild.length());
            token = "";
          }
          else
            break;
        }
        //Regular Chars match
        else {
          // A literal token must be a prefix of what is left of the name.
          if(lowerval.startsWith(token)) {
            lowerval = lowerval.substring(token.length());
            token = "";
          }
          else if(lowerval.length() == 0) {
            return true;
          }
          else
            break;
        }
      }

      // A match needs both the pending token and the remaining name to be used up. Text left over
      // after the last token means no match for this mask.
      if((token.length() == 0 || token == "") &&
         (lowerval.length() == 0 || lowerval == ""))
        return true;
    }

  return false; //doesn't match batchMask
  }

  /**
   * For the file names (full path name) on the batchMask parm, add each
   * section bound by ';' or ',' to filesToPrecompile Vector.
   */
  private void defineSourceFile(String s1) {
    // Splits on ',' first and then ';', recursively, trimming each piece and dropping empty ones.
    // "A.jsp, *.jspx;;b.jsa" yields "a.jsp", "*.jspx" and "b.jsa". Masks are stored lowercased
    // because isSource lowercases the name it tests.
    String s = new String(s1.trim()); //remove leading and trailing spaces
    if(s.equals("") || s == null || s.length() == 0)
      return ;

    int i = s.indexOf(',');
    if(i > 0) {
      defineSourceFile(s.substring(0,i));
      defineSourceFile(s.substring(i+1));
      return;
    }
    else if (i == 0) {
      defineSourceFile(s.substring(i+1));
      return;
    }

    i = s.indexOf(';');
    if(i > 0) {
      defineSourceFile(s.substring(0,i));
      defineSourceFile(s.substring(i+1));
      return;
    }
    else if (i == 0) {
      defineSourceFile(s.substring(i+1));
      return;
    }

    filesToPrecompile.add(s.toLowerCase());
  }

  /////////////////////////////////////////////////
  /**
   * Plug a container file into the fileList Vector.
   *
   * @param s container name
   */
  private boolean processArgContainer(String s) {
    if(!checkFile(s)) return false;

    containerFileList.add(s);
    return true;
  }

  /////////////////////////////////////////////////
  /**
   * Plug a file into the fileList Vector.
   *
   * @param s filename to add
   */
  private boolean processArgSourceFile(String s) {
    if(!checkFile(s)) return false;

    // Each source argument gets its own slot with one file and one encoding, so the encoding check
    // never compares files from different arguments.
    Vector files    = new Vector(); //list of files to compile for this
                                    //application root
    Vector encodings = new Vector();    // encodings of the files sources

    files.add(s);
    if (JspUtil.convIANAtoJavaEncoding(defaultPageEncoding,false) == null)
  	  encodings.add(defaultPageEncoding);
    else
  	  encodings.add(JspUtil.convIANAtoJavaEncoding(defaultPageEncoding,false));

    if(errorStatus != SUCCESS)
      return false;
    else if(s.endsWith(".jsa")) {
      if (globalFile != -1) {
        System.err.println(msgs.getString("many_globals"));
        errorStatus = ARG_ERROR;
        return false;
      }
      else
        globalFile = srcFileList.size();
    }

    srcFileList.add(files); //add this to the complete list
    pagesJdkEncoding.add(encodings);

    return true;
  }

  /////////////////////////////////////////////////
  /**
   * Validate a file passed into the program as an arg, check:
   *
   * 1) file exists
   * 2) file is a real file that the user can read
   * 3) no absolute path is given when the application root is undefined
   */
  private boolean checkFile(String filename) {
    File f = new File(filename);

    if(!f.exists()) {
      System.err.println(MessageFormat.format(msgs.getString("no_file"),
	new Object[] {filename}));
      errorStatus = FILE_ERROR;
      return false;
    }

    else if(!f.isFile() || !f.canRead()) {
      System.err.println(MessageFormat.format(msgs.getString("bad_file"),
	new Object[] {filename}));
      errorStatus = FILE_ERROR;
      return false;
    }

    else if(param_pair[VALUE][APPROOT].equals(".") && isAbsolutePath(filename)) {
      System.err.println(msgs.getString("app_root_undefined"));
      errorStatus = FILE_ERROR;
      return false;
    }

    return true;
  }

  /////////////////////////////////////////////////
  /**
   * Return true if the specified path is absolute; false otherwise.
   */
  private boolean isAbsolutePath(String path)
  {
    if (path == null)
      return false;
    if (path.length() == 0)
      return false;
    if (path.charAt(0) == File.separatorChar)
      return true;
    // On Windows a drive letter also makes a path absolute when more follows. "C:\a" is absolute,
    // but "C:" alone is not.
    if (File.separatorChar == '\\') {
      // on dos/windows a drive letter also makes the path absolute
      if ((path.length() > 2) && (path.charAt(1) == ':'))
        return true;
    }
    return false;
  }

  /////////////////////////////////////////////////
  /**
   * Store the user information so it can be added to later
   * Grab the classpath of this environment so as to not leave out the
   * original settings.
   */
  private void initClasspath() {
    // classPathDir is java.class.path cut at its last separator. "/opt/o/ojspc.jar" gives
    // "/opt/o", and a path with no separator gives ".".
    String  classPath       = new String(System.getProperty("java.class.path"));
    String  classPathDir    = new String();

    if (classPath.lastIndexOf(File.separator) >= 0) {
      classPathDir = classPath.substring(0, classPath.lastIndexOf(File.separator));
    }
    else
      classPathDir = ".";

    String  cp          = new String(System.getProperty("java.class.path"));

    //Add the Class-Path entries of the manifest when running from a single jar.
    if(isContainer(classPath)) {
      try {
        JarFile jf = new JarFile(classPath);
        Manifest m = jf.getManifest();
        jf.close();
        String cpAttr = null;
        if (m != null) {
          Attributes a = m.getMainAttributes();
          cpAttr = a.getValue("Class-Path");
        }

        StringTokenizer stk = new StringTokenizer(cpAttr == null ? "" : cpAttr);
        StringBuffer sb = new StringBuffer();
        while(stk.hasMoreTokens()) {
          sb.append(File.pathSeparatorChar);
          sb.append(new StringBuffer().append(classPathDir)
                                      .append(File.separator)
                                      .append(stk.nextToken())
                                      .toString());
        }
        cp = new StringBuffer().append(cp).append(
                          File.pathSeparator).append(sb.toString()).toString();
      }
      catch(IOException ioe) { }
    }
    // With java.class.path "/opt/o/ojspc.jar", a manifest "Class-Path: a.jar" and -addclasspath
    // "/x", the result is "/opt/o/ojspc.jar::/opt/o/a.jar:/x:/opt/o".
    cp = new StringBuffer().append(cp).append(File.pathSeparator)
                           .append(param_pair[VALUE][ADDCLASSPATH]).toString();
    param_pair[VALUE][ADDCLASSPATH] = cp;

    StringBuffer buffer = new StringBuffer();
    String[] pairs = param_pair[VALUE];
    pairs[ADDCLASSPATH] = buffer.append(pairs[ADDCLASSPATH])
                                .append(File.pathSeparator)
                                .append(classPathDir.toString())
                                .toString();

  }

  /////////////////////////////////////////////////
  /**
   * All initialization needs to set-up things that happen once per appRoot
   * application change
   */
  private void initAppRootResource() {

    // Pages are read from appRoot, binary output goes to -dir, and generated source goes to
    // -srcdir, or "." when it is not given.
    incResource      = new JspcFilesystemResource(param_flag[VALUE][VERBOSE].equals("true"));
    outBinResource   = new JspcFilesystemResource(param_flag[VALUE][VERBOSE].equals("true"));
    outSrcResource   = new JspcFilesystemResource(param_flag[VALUE][VERBOSE].equals("true"));

    try {
      String contextRoot = "/";
      String appPath = "/"; //temp valued need to put something in in case we
      //try to createRealPath some path, needs at least "" or "/"

      incResource.init(param_pair[VALUE][APPROOT], contextRoot,
                       appPath, null, null, null);
      outBinResource.init(param_pair[VALUE][DIR], contextRoot,
                          appPath, null, null, null);
      if (param_pair[VALUE][SRCDIR].equals(""))
        outSrcResource.init(".", contextRoot,
                                 appPath, null, null, null);
      else
        outSrcResource.init(param_pair[VALUE][SRCDIR], contextRoot,
                                                  appPath, null, null, null);

    } catch (IllegalStateException ise) {
      System.err.println(new StringBuffer().append(msgs.getString ("error")).append (ise).toString());

      errorStatus = FILE_ERROR;
    }
  }

  /////////////////////////////////////////////////
  /**
   * Populate a parms object.
   *
   */
  private void setupParms() {
    parms = new Jsp2JavaParms();

    //Parms used during translation to Java source
    parms.cachedConfigTable = cachedConfigTable;
    if(param_pair[VALUE][EXTEND].equals(""))
      parms.extend = null;
    else
      parms.extend = param_pair[VALUE][EXTEND];

    if(param_pair[VALUE][IMPLEMENT].equals(""))
      parms.implement = null;
    else
      parms.implement = param_pair[VALUE][IMPLEMENT];

    parms.imports = null;

    // This null is replaced below by a JspClassLoader rooted at appRoot.
    parms.classLoader = null; //default to using old classLoader behavior
    parms.resourceProvider = incResource;

    parms.packageName = new String();
    parms.sourceFileName = new String();

    parms.debugOut = null;
    parms.setDebugParam(param_flag[VALUE][DEBUG]);

    parms.hotload = false;

    if(param_flag[VALUE][OLDINCLUDEFROMTOP].equals("true"))
      parms.oldIncludeDirective = true;
    else
      parms.oldIncludeDirective = false;

    if(param_flag[VALUE][REQTIMEINTROSPECTION].equals("true"))
      parms.requestTimeIntrospection = true;
    else
      parms.requestTimeIntrospection = false;

    if(param_flag[VALUE][FORGIVEDUPDIRATTR].equals("true"))
      parms.forgiveDupDirectiveAttr = true;
    else
      parms.forgiveDupDirectiveAttr = false;

    if(param_flag[VALUE][REDUCETAGCODE].equals("true"))
      parms.reduceTagExtCodeGen = true;
    else
      parms.reduceTagExtCodeGen = false;

    if(param_flag[VALUE][XMLVALIDATE].equals("true"))
      parms.validate = true;
    else
      parms.validate = false;

    // These three options switch their parms field off, so option and field have opposite values.
    if(param_flag[VALUE][NOTLDXMLVALIDATE].equals("true"))
      parms.tldXmlValidate = false;
    else
      parms.tldXmlValidate = true;

    if(param_flag[VALUE][STATICTEXTINCHARS].equals("true"))
      parms.staticTextInBytes = false;
    else
      parms.staticTextInBytes = true;

    if(param_flag[VALUE][STATICTEXTINOWNCLASS].equals("true"))
      parms.staticTextInSameClass = false;
    else
      parms.staticTextInSameClass = true;

    if(!param_pair[VALUE][EXTRAIMPORTS].equals(""))
      parms.extraImports = JspUtil.parseExtraImports(param_pair[VALUE][EXTRAIMPORTS]);
    else
      parms.extraImports = null;

    parms.setCompileTagReuseParms(param_pair[VALUE][TAGREUSE]);
    parms.setFinallyPopBody(param_pair[VALUE][FINALLYPOPBODY]);

    //Set classLoader to enable JspClassLoader noConfig facilities
    parms.classLoader = new JspClassLoader();
    Vector v = new Vector();

    v.addElement(new File(param_pair[VALUE][APPROOT]));
    v.addElement(new File(param_pair[VALUE][DIR])); // the tag file classes, for javac

    ((JspClassLoader)parms.classLoader).init(v);
    ((JspClassLoader)parms.classLoader).addApplicationPath(incResource);
    Vector c = ((JspClassLoader)parms.classLoader).getRepository();
    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < c.size(); i++) {
      sb.append(new StringBuffer().append(c.elementAt(i))
                                  .append(File.pathSeparator).toString());
    }

    if(!param_pair[VALUE][ADDCLASSPATH].equals("")) {
      sb.append(param_pair[VALUE][ADDCLASSPATH]);
    }
    // ADDCLASSPATH now holds the loader repository entries, each followed by a path separator, and
    // then the earlier value. SQLJ and javac both use this.
    param_pair[VALUE][ADDCLASSPATH] = sb.toString();

    if(!param_pair[VALUE][ADDCLASSPATH].equals("")) {
      try {
        ((JspClassLoader)parms.classLoader).addClassPath(sb.toString(), true);
      } catch (IllegalArgumentException ia) {
        System.out.println("Invalid class path: " + param_pair[VALUE][ADDCLASSPATH] + " does not exist!");
        errorStatus = FILE_ERROR;
        return;
      }
    }

    ((JspClassLoader)parms.classLoader).setVerifyReflection(true);

    // Tag files are compiled into the -d folder; the TLDs under WEB-INF are read as the servlet reads them.
    parms.tagFileRepository = outBinResource;
    parms.tagFileCompiler = new TagFileCompiler(null, null);
    try {
      XMLUtil.buildCachecConfigTable(null, incResource.getRepositoryRoot(), parms.classLoader, cachedConfigTable, null);
    } catch (Exception e) {
      System.err.println(new StringBuffer().append(msgs.getString ("error")).append (e).toString());
    }

    pageTranslator = new OracleJsp2Java();
  }

  /////////////////////////////////////////////////
  /**
   * Translate just a file, with a default call times of 1
   *
   * @param fname JSP file to translate
   * @return String filename of the file to compile or process by SQLJ.
   */
  private String jspTranslate(String fname) {
    return jspTranslate(fname,1,null,false);
  }
  
  private String jspTranslate(String fname,String encoding) {
    return jspTranslate(fname,1,encoding,false);
  }  
  
  /**
   * Translate a JSP file into a java file.
   *
   * @param srcFile JSP file to translate
   * @param callTimes #times _this_ function has been called recursively
   * @param pageEncoding Java encoding string
   * @return String filename of the file to compile or process by SQLJ.
   */
  private String jspTranslate(String srcFile, int callTimes,
                              String pageEncoding, boolean xmlSrc) {
    String outFile            = null;
  	InputStream in  	  = null;
  	OutputStreamWriter out  	= null;
    OutputStream  resOut      = null;

    // parms is shared by every page, so this flag is reset on each call.
    if(xmlSrc)
      parms.xmlStyleSrc = true;
    else
      parms.xmlStyleSrc = false;

    // Java sources are not translated. Their own path is returned so they go straight to
    // compilation.
    if(srcFile.endsWith("java"))
      return srcFile;
    
    try {
      //Progress message
      if(param_flag[VALUE][VERBOSE].equals("true") && callTimes == 1)
        System.out.println(MessageFormat.format(msgs.getString("file_msg"), srcFile));

      // With no encoding given, a byte order mark picks it, unless -ignoreByteOrderMark forces the
      // default.
      if(pageEncoding == null) {
        if(param_flag[VALUE][IGNOREBYTEORDERMARK].equals("true")) {
          pageEncoding = defaultPageEncoding;
        }
        else
          pageEncoding = scanForByteOrderMark(srcFile);
      }

      // Only the first call converts the name to a Java encoding. Retries pass their encoding
      // through as received.
      if(callTimes == 1 && pageEncoding != null) {
        pageEncoding = JspUtil.convIANAtoJavaEncoding(pageEncoding, false);

        //Do Java-style encoding queries
        if(pageEncoding == null || pageEncoding.equals("")) {
          System.err.println(MessageFormat.format(msgs1.getString("bad_encoding"), "sources", pageEncoding));
          errorStatus = FILE_ERROR;
          return srcFile;
        }
      }

      //Determine path relative to the application root.
      if(!param_pair[VALUE][APPROOT].equals("."))
        srcFile = JspUtil.filePathAfterAppPath(srcFile, param_pair[VALUE][APPROOT]);

      //Determine default package name.
      String pagePackageNameLocal = param_pair[VALUE][PACKAGENAME];
      if(pagePackageNameLocal.length() == 0) {
        pagePackageNameLocal = JspUtil.getPackageNameFromRelPath(srcFile, File.separatorChar);
      }
      
      boolean excludeFileExt = false;
      if(param_flag[VALUE][EXCLUDEFILEEXTINCLASSNAME].equals("true"))
      	excludeFileExt = true;
      else
      	excludeFileExt = false;     

      String pageClassNameLocal = className;
      if ( pageClassNameLocal == null )
         pageClassNameLocal = JspUtil.getClassNameFromRelPath(srcFile, File.separatorChar, excludeFileExt);
      
      // With -packageName "a.b" and class name "_x", this builds "a/b/_x.class" (using the
      // platform separator), which replaceTargetExtension then turns into the .java or .sqlj name.
      outFile = new StringBuffer().append(pagePackageNameLocal.replace('.', File.separatorChar))
                               .append(File.separatorChar).append(pageClassNameLocal)
                               .append(".class").toString();

      if(srcFile.endsWith("sqljsp")) {
        outFile = JspUtil.replaceTargetExtension(outFile, "sqlj");
        callSqlj = true;
      }
      else
        outFile = JspUtil.replaceTargetExtension(outFile, "java");

      //Prepare the input stream (fromStream) and the writer (toWriter) of the page.
      try  {
        if (pageEncoding!=null && !pageEncoding .equals("")) {
          in  = new BufferedInputStream(incResource.fromStream(srcFile));
          out = outSrcResource.toWriter(outFile, pageEncoding );
        } else {
            in  = new BufferedInputStream(incResource.fromStream(srcFile));
            out = outSrcResource.toWriter(outFile);
        }
        if(param_flag[VALUE][EXTRES].equals("true")) {
          String resName = JspUtil.replaceTargetExtension(outFile,"res");
          resOut = outBinResource.toStream(resName);
        }
      }
      catch(UnsupportedEncodingException uee) {
        System.err.println(MessageFormat.format(msgs1.getString("bad_encoding"), "sources", pageEncoding));
        errorStatus = FILE_ERROR;
      }
      catch(FileNotFoundException fe) {
        System.err.println(MessageFormat.format(msgs.getString("no_file"), srcFile));
        errorStatus = FILE_ERROR;
      }
      catch(IOException ie) {
        System.err.println(MessageFormat.format(msgs.getString("file_io_err"), srcFile));
        System.err.println(ie.getMessage());
        errorStatus = FILE_ERROR;
      }

      //Problem occurred while resolving resources above
      if(errorStatus != SUCCESS) {
        return srcFile;
      }

      //Ensure there is a '/' prefix on sourceFileName
      String parmsSrcFile = srcFile.replace(File.separatorChar, '/');
      // On Windows "dir\a.jsp" becomes "/dir/a.jsp".
      if( ! parmsSrcFile.startsWith("/") )
        parmsSrcFile = new StringBuffer().append("/").append(parmsSrcFile).toString();
      parms.sourceFileName = parmsSrcFile;
      parms.packageName = pagePackageNameLocal;
      parms.className   = pageClassNameLocal;
      parms.encoding = pageEncoding;
      parms.pagePath = new StringBuffer().append(JspUtil.stripTarget(parmsSrcFile)).append("/").toString() ;

      //Invoke the parser/compiler: type 1 for globals.jsa, 0 for a page.
      int type;
      if(srcFile.endsWith(GLOBALS_JSA)) {
        type = 1;
      } else {
        type = 0;
      }

      // javaCompile later takes the context class loader, so it finds the loader set by the last
      // translated page.
      Thread.currentThread().setContextClassLoader(parms.classLoader) ;
      in.mark(1024*1024);
      int parseResult = pageTranslator.transform(parms, in, out, resOut, type);

      //A result of 1 means the generated source needs SQLJ
      if (parseResult == 1 && !srcFile.endsWith("sqljsp")) {
        callSqlj = true;
        String newOutFile = JspUtil.replaceTargetExtension(outFile, "sqlj");
        out.close();
        outSrcResource.rename(outFile, newOutFile);
        outFile = newOutFile;
      }
	 numFiles++;
       
      return outSrcResource.translateToAbsolutePath(outFile);
    }

    catch (JspEncodingException jee) {
      // A page that declares another encoding is retried once with that encoding. A second
      // mismatch is a JSP_ERROR.
      if (callTimes == 1) {
        //Now try with a different encoding
        return jspTranslate(srcFile, callTimes + 1,
                            jee.getSpecifiedEncoding(), false);
      }
      else {
        System.err.println(MessageFormat.format(msgs.getString("parse_error"), srcFile));
        System.err.println(MessageFormat.format(msgs.getString("multiple_encoding"), srcFile));
        errorStatus = JSP_ERROR;
        return srcFile;
      }
    }
    catch (JspXMLSrcException jxse)
    {
        // The XML-style retry raises callTimes, so an encoding mismatch on that retry is not
        // retried again.
        return jspTranslate(srcFile,callTimes+1,pageEncoding,true);
    }
    catch (JspParseException je) {
      System.err.println(MessageFormat.format(msgs.getString("parse_error"), srcFile));
      System.err.println(je);
      errorStatus = JSP_ERROR;
      return srcFile;
    }
    catch (FileNotFoundException fe)  {
      System.err.println(MessageFormat.format(msgs.getString("no_file"), fe.getMessage()));
      errorStatus = FILE_ERROR;
      return srcFile;
    }
    catch (IOException ie) {
      System.err.println(MessageFormat.format(msgs.getString("file_io_err"), srcFile));
      System.err.println(ie.getMessage());
      errorStatus = FILE_ERROR;
      return srcFile;
    }
    finally {
      // The streams are closed whichever path returns. A close failure is ignored.
      try {
        if (in  != null) in.close() ;
        if (out != null) out.close();
        if (resOut != null) resOut.close();
      }
      catch(IOException fioe) {} //shouldn't happen
    }
  }

  /////////////////////////////////////////////////
  /**
   * Look at first three bytes for encoding ID.
   *
   * @param srcFile JSP file whose encoding we need
   * @return String the detected encoding
   */
  private String scanForByteOrderMark(String srcFile) {
    try {
      byte[] utf16bigend    = new byte[] {(byte)0xFE, (byte)0xFF};
      byte[] utf16littleend = new byte[] {(byte)0xFF, (byte)0xFE};
      byte[] utf8           = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};
      String marker         = new String("NOMARKFOUND");

      FileInputStream in    = new FileInputStream(srcFile);
      byte[] buf            = new byte[3];
      int i                 = 0;

      // A file shorter than 3 bytes always gets the default encoding.
      if(in.read(buf) < 3) {
        in.close();
        return defaultPageEncoding;
      }

      //Determine Encoding.
      if(marker.equals("NOMARKFOUND")) {
        // The 3-byte UTF-8 mark is tested first, then the 2-byte UTF-16 marks. "UnicodeBig" and
        // "UnicodeLittle" are Java charset names.
        for (i = 0; i < utf8.length     && buf[i] == utf8[i];       i++) ;
        if (i >= utf8.length)           marker = "UTF-8";
      }
      if(marker.equals("NOMARKFOUND")) {
        for (i = 0; i < utf16bigend.length    && buf[i] == utf16bigend[i];    i++) ;
        if (i >= utf16bigend.length)           marker = "UnicodeBig";
      }
      if(marker.equals("NOMARKFOUND")) {
        for (i = 0; i < utf16littleend.length && buf[i] == utf16littleend[i]; i++) ;
        if (i >= utf16littleend.length)        marker = "UnicodeLittle";
      }

      in.close();

      if(marker.equals("NOMARKFOUND"))
        marker = defaultPageEncoding;

      return marker;
    }
    catch(IOException ioe) {
      System.err.println("Caught IOException in Jspc.scanForByteOrderMark() with " + srcFile + " : " + ioe);
      return defaultPageEncoding;
    }
  }

  /////////////////////////////////////////////////
  /**
   * Call SQLJ.
   *
   */
private void sqljTranslate(Vector fileVector, String jdkEncoding) 
{
    Class sqljTranslatorClass = null;
    try 
    {
    	// Loading the class only tests that SQLJ is present. The work is done by Sqlj.statusMain.
    	sqljTranslatorClass = Class.forName (DEFAULT_SQLJ_TRANSLATOR);
    }
    catch (ClassNotFoundException e) 
    {
    	System.err.println(new StringBuffer().append(msgs.getString ("no_sqlj")).append(e).toString());
    	errorStatus = SQLJ_ERROR;
    	return;
    }
	
    String [] sqljArgs;
    // The size is user args plus files plus 3 fixed args, or 4 with -encoding. It is trimmed to i
    // below, because files of other types take no slot.
    if (jdkEncoding!=null&&jdkEncoding != "")
    	sqljArgs = new String[sqljArgList.length+fileVector.size()+4]; // extra for -C-classpath, -d, -compile=false, -encoding
	else
    	sqljArgs = new String[sqljArgList.length+fileVector.size()+3]; // extra for -C-classpath, -d, -compile=false
    
    int i;
    //Add user-specified sqlj args first, then our own args
    for (i=0; i<sqljArgList.length; i++)
    	sqljArgs[i] = sqljArgList[i];

    sqljArgs[i++] = "-C-classpath=" + param_pair[VALUE][ADDCLASSPATH];
    sqljArgs[i++] = "-d="           + param_pair[VALUE][DIR];
    // SQLJ only translates here. Compilation is left to javaCompile, which sees the names
    // rewritten to .java.
    sqljArgs[i++] = "-compile=false";
    if (jdkEncoding!=null&&jdkEncoding != "")
    	sqljArgs[i++] = new StringBuffer().append("-encoding=").append(jdkEncoding).toString();

    // Add sqlj files to the arg list, will change the extension to java
    // before java compile
    String srcFile=null,outFile=null;
    for (int j = 0; j <fileVector.size(); j++) 
    {
    	srcFile = fileVector.get(j).toString();
        if (srcFile.endsWith("sqlj") || srcFile.endsWith("sqljsp")) 
        {
           sqljArgs[i++] = srcFile;
           fileVector.set(j, JspUtil.replaceTargetExtension(fileVector.get(j).toString(), "java"));
           if (param_flag[VALUE][VERBOSE].equals("true"))
           {
                System.out.println(MessageFormat.format(msgs.getString("sqlj_msg"), srcFile));
           }
        }
        else if (srcFile.endsWith("java")) 	
	    {
            sqljArgs[i++] = srcFile;
            if (param_flag[VALUE][VERBOSE].equals("true"))
            {
              System.out.println(MessageFormat.format(msgs.getString("sqlj_msg"), srcFile));
            }
        }
        else if (param_flag[VALUE][VERBOSE].equals("true"))
        	;
    }

    String[] sqljArgs2 = new String[i];
    for (int k=0; k<sqljArgs2.length; k++)
    {
    	sqljArgs2[k] = sqljArgs[k];
    }

    if(Sqlj.statusMain(sqljArgs2) != 0)
    	errorStatus = SQLJ_ERROR;
}

/////////////////////////////////////////////////
/**
 * Call java compiler.
 *
 */
private void javaCompile(Vector fileList) 
{
	javaCompile(fileList,null,null);
}
private void javaCompile(Vector fileList,String encoding,String myClasspath) 
{
	 OutputStream out = System.err;
	 List myFileList=new ArrayList();
	 if (fileList.size()<=0)
		 return ;
	 // The caller's class path comes first, followed by ADDCLASSPATH.
	 if (myClasspath==null||myClasspath.length()<=0)
		 myClasspath = param_pair[VALUE][ADDCLASSPATH];
	 else 
		 myClasspath=myClasspath+File.pathSeparator+param_pair[VALUE][ADDCLASSPATH];
	
   for (int i=0; i<fileList.size(); i++) 
   {
     // Only names ending in "java" are compiled.
     if (fileList.get(i).toString().endsWith("java"))
     { 
        myFileList.add(JspUtil.handleDotsInPath(fileList.get(i).toString()));
        if (param_flag[VALUE][VERBOSE].equals("true"))
           System.out.println(MessageFormat.format(msgs.getString("javac_msg"), fileList.get(i).toString()));
     }
   }

   if (param_flag[VALUE][USEOLDCOMPILER].equals("true"))
   {

     // The first 5 or 7 slots are fixed. With encoding "UTF8" and two files the array is:
     // -classpath cp -d dir -deprecation -encoding UTF8 f1 f2, which is 9 values.
     int argCount;
     if (encoding != null && encoding != ""){
         argCount=7;
     }else{
         argCount = 5;
     }

     String [] javacArgs = new String[argCount+myFileList.size()];
     int idx;

     javacArgs[0] = "-classpath";
     javacArgs[1] = myClasspath;
     javacArgs[2] = "-d";
     javacArgs[3] = param_pair[VALUE][DIR];
     javacArgs[4] = "-deprecation";
     if (encoding != null && encoding != "")
     {
    	 javacArgs[5] = "-encoding"; 
    	 javacArgs[6] = encoding;
     }

     idx=argCount;
     for (int k=0; k<myFileList.size(); k++)
     {
        javacArgs[idx] = myFileList.get(k).toString();
        idx++;
     }
     
     if (myFileList.size()>0)
     { 
         Boolean retCode = new Boolean("FALSE");
         String javacClassName;
         if (useJDK14){
           javacClassName = "com.sun.tools.javac.Main";
         }else{
           javacClassName = "sun.tools.javac.Main";
         }

         //Invoke javac reflectively
         try
         {
           ClassLoader loader = Thread.currentThread().getContextClassLoader();

           Class javac = Class.forName(javacClassName, true, loader);

           Method compile = javac.getMethod("compile", new Class[] {stringArrayClass == null ? (stringArrayClass = classForName( "[Ljava.lang.String;" )) : stringArrayClass, java.io.PrintWriter.class} );

           retCode = Boolean.valueOf(((Integer)compile.invoke(null, new Object[] {javacArgs, new java.io.PrintWriter(out, true)})).intValue() == 0);
         } catch (Throwable t) {
           throw new RuntimeException("Error invoking: " + t.getMessage());
         }

         if (retCode.booleanValue()== true)
           anythingWorthSaving = true;
         else
           errorStatus = JAVAC_ERROR;
     }
  } else {
      // new factory
      CompilerFactory compiler_factory = CompilerFactory.instance();
      
      compiler_factory.setEncoding(encoding);

      if (!param_pair[VALUE][COMPILER].equals("")) 
      {
        compiler_factory.setName(param_pair[VALUE][COMPILER]);

        if (param_flag[VALUE][COMPILEINPROCESS].equals("true"))
          compiler_factory.setInProcess(true);
        else
          compiler_factory.setInProcess(false);
      }

      // Get the context Loader...need to run in-process
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      FileLinkedCompiler compiler = compiler_factory.create(loader);

      // The file names are made absolute before they are handed to the compiler.
      for (int i=0; i<myFileList.size(); i ++) 
      {
    	  File f = new File(myFileList.get(i).toString());
    	  String path = JspUtil.handleDotsInPath(f.getAbsolutePath());
    	  myFileList.set(i, path);    	
      }      
      
      Map properties = new HashMap();

      properties.put("classpath",myClasspath);
      properties.put("encoding",encoding);
      properties.put("source.is.class.name", "false");

      
      // do the compile
      try {
        compiler.compile(myFileList, null,param_pair[VALUE][DIR], properties);
        anythingWorthSaving = true;
      }
      catch (Exception e) {
     	 System.out.println("DEBUG: Exception");    	 
    	e.printStackTrace(System.out); 
    	errorStatus = JAVAC_ERROR;
    }
   }
  }

  /////////////////////////////////////////////////
  private int determineWebEnv() {
    try {
      // OC4J is assumed whenever the Orion page base class can be loaded.
      Class.forName(ORION_JSP_BASE);
    }
    catch(ClassNotFoundException cnfe) {
      return JSERV;
    }

    return OC4J;
  }

   ////////////////////////////////////////////////
   private void verifyJDKversion (){
      try{
          ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
          // java.util.regex.Pattern exists only from JDK 1.4 on. Without it the older javac main
          // class is used.
          Pattern pattern = Pattern.compile("") ;
          //we're using jdk1.4 at least
          useJDK14 = true ;
      } catch (NoClassDefFoundError ex) { //jdk 1.3 
          useJDK14 = false ;
      } catch (Throwable ex){ //old version of jdk
          useJDK14 = false ;
      }
   } 
   
   /**
    * This is used to fill the static Class caches lazily, turning a missing class into
    * NoClassDefFoundError.
    */
   static Class classForName(String className ) {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
    }	
}
