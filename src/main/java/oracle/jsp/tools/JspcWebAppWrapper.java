/*
 * Opens the archive named on the command line and optionally reads a properties file. It gathers
 * the page entries and a globals entry, then hands each one to a JspcWebApp that translates it and
 * loads it into the database. run fixes the order: parseArgs sets zipFile and props,
 * initializeJspFiles fills jspFiles and jsaFile, then LoadJava gets its output and database
 * options. processOptions must run on the JspcWebApp before any translateAndLoadOne, and the
 * globals entry is translated before the pages.
 */
package oracle.jsp.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import oracle.aurora.server.tools.loadjava.DatabaseOptions;
import oracle.aurora.server.tools.loadjava.LoadJava;
import oracle.aurora.server.tools.loadjava.ToolsException;

/**
 * This wrapper is used to process jsp files in a given war file.
 * A properties file may be supplied for configuration options.
 * Batch translation of JSP pages.
 */
public class JspcWebAppWrapper {

  JspcWebApp jspcWebApp;
  ZipFile zipFile = null;
  Vector jspFiles = new Vector();
  /**
   * Each matching entry overwrites this, so only the last .jsa entry in enumeration order is kept.
   */
  ZipEntry jsaFile = null;
  /**
   * Holds only the status of the most recent translateAndLoadOne; an earlier failure is
   * overwritten by a later success.
   */
  int errorStatus = 0;
  boolean debug = true;
  /**
   * Stays null when no properties file is given, in which case processOptions keeps the JspcWebApp
   * defaults.
   */
  Properties props = null;
  LoadJava lj = new LoadJava();
  PrintWriter out = new PrintWriter(System.out, true);
  private static final String MSG_FILE = "oracle.jsp.tools.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  /**
   * Prints the exception and returns false on any I/O failure; the inner finally closes the stream
   * even when load throws.
   */
  private boolean initializeJspArgs(String props_file) {
    try {
      props = new Properties();
      FileInputStream fis = new FileInputStream(new File(props_file));
      try {
        props.load(fis);
      } finally {
        fis.close();
      }
      return true;
    }//try
    catch (IOException ioe) {
      out.println("Exception " + ioe);
      return false;
    }//catch
  }//initializeJspArgs

  private Vector initializeJspFiles(ZipFile wf) {
    Enumeration e = wf.entries();
    while (e.hasMoreElements()) {
      ZipEntry ze = (ZipEntry) e.nextElement();

      // Only all-lowercase or all-uppercase suffixes match, so a name such as "index.Jsp" is
      // skipped.
      if (ze.getName().endsWith(".jsa") || ze.getName().endsWith(".JSA"))
        jsaFile = ze;

      if (ze.getName().endsWith(".jsp") ||
          ze.getName().endsWith(".JSP") ||
          ze.getName().endsWith(".sqljsp") ||
          ze.getName().endsWith(".SQLJSP"))
        jspFiles.addElement(ze);
    }//while(e.hasMoreElements()...
    // Returns the field itself, so repeated calls keep appending to the same vector.
    return jspFiles;
  }//initializeJspFiles

  public static void main(String[] args) {
    JspcWebAppWrapper app = new JspcWebAppWrapper();
    app.run(args);
  }//main

  public boolean parseArgs(String[] arg) {
    // Exactly one or two arguments are accepted: the archive path and an optional properties file.
    if (arg.length < 1 || arg.length > 2)
      return useage(arg);
    try {
      zipFile = new ZipFile(arg[0]);
    }//try
    catch (ZipException cfe) {
      out.println("Exception " + cfe);
      return false;
    }//catch
    catch (IOException ioe) {
      out.println("Exception " + ioe);
      return false;
    }//
    if (arg.length == 2) {
      if (initializeJspArgs(arg[1])) {
        return true;
      }//if(initializJspArgs..)
      else
        return false;
    }//if(arg.length==2..)

    return true;
  }//parseArgs

  public void run(String[] arg) {
    if (parseArgs(arg)) {
      jspFiles = initializeJspFiles(zipFile);
      lj.setOutput(out);
      DatabaseOptions dbOpt = new DatabaseOptions();
      try {
        // A parse failure is only reported; dbOpt is still handed to LoadJava below.
        final String[] tmpDbParm = {"-kprb"};
        dbOpt.parseArgs(tmpDbParm);
      }//try
      catch (ToolsException e) {
        out.println(msgs.getString("db_conn_error") +
                    e.getMessage());
      }//catch
      lj.setDatabase(dbOpt);
      // No translator is created when the archive has neither pages nor a .jsa entry.
      if (jspFiles.size() > 0 || jsaFile != null) {
        jspcWebApp = new JspcWebApp(out, lj);
        jspcWebApp.processOptions(props, zipFile);
        if (debug) jspcWebApp.setDebug("true");
        if (jsaFile != null) {
          errorStatus = jspcWebApp.translateAndLoadOne(jsaFile);
          if (errorStatus == 0)
            if (debug)
              out.println("Translated name is " + jspcWebApp.getOutFileName());
        }//if(jsaFile != null)
        ZipEntry ze = null;
        if (debug)
          out.println("jspFiles.size() is " + jspFiles.size());
        for (int i = 0; i < jspFiles.size(); i++) {
          ze = (ZipEntry) jspFiles.elementAt(i);
          if (debug)
            out.println(ze.getName());
          // Set again for every page because translateAndLoadOne resets hotload to false after
          // each file.
          jspcWebApp.setHotload("true");
          errorStatus = jspcWebApp.translateAndLoadOne(ze);
          if (errorStatus == 0)
            if (debug)
              out.println("Translated name is " + jspcWebApp.getOutFileName());
        }//for (int i=0;i<jspFiles.size();i++)
      }//if(jspFiles.size() > 0....)
    }//if(parseArgs)
    // Runs even when parseArgs failed after opening the archive, such as when the properties file
    // could not be read.
    if (zipFile != null) {
      try {
        zipFile.close();
      } catch (IOException ioe) {
        out.println("Exception " + ioe);
      }
    }
    out.flush();
  }//run

  public boolean useage(String[] arg) {
    out.println("Usage: <war file> [<properties file>]");
    out.println("You must supply a war file.");
    out.println("A properties file is optional");
    return false;
  }//useage
}//JspcWebAppWrapper
