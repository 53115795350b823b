/*
 * Runs an external Java compiler as a separate process to compile generated sources. init asks
 * CompilerFactory whether to use the system javac or a command in a configured directory, and
 * resolves the executable's absolute path, adding ".exe" on DOS-like systems. invokeCompiler
 * writes the argument list into a per-thread parameters file and hands the compiler a single
 * "@file" argument. compile(String[]) then builds the command line from the executable, the
 * options and those arguments, runs it, and drains stderr and stdout on two StreamPumper threads
 * into outputStream. The exit code and the stderr text decide whether it returns a result or
 * throws CompilationException. getCompilerArgs builds the classpath, encoding, directory and debug
 * or optimize flags, and for Jikes it adds boot and extension paths.
 */
package oracle.jsp.compiler;

import com.evermind.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

public final class ExternalJavac
  extends FileLinkedCompiler
{
  /**
   * Initial capacity of the two buffers that collect the compiler's stderr and stdout.
   */
  static final int OUTPUT_BUFFER_SIZE = 16384;
  /**
   * Size of each read chunk in StreamPumper.
   */
  static final int BUFFER_SIZE = 8192;
  private static final String javaHome = System.getProperty("java.home");
  /**
   * Lower-cased with Locale.US, so the later checks for "aix" and "netware" do not depend on the
   * default locale.
   */
  private static final String osName = System.getProperty("os.name").toLowerCase(Locale.US);
  private static final String pathSep = System.getProperty("path.separator");
  /**
   * Set in the static initializer at the end of the class; addExtension appends ".exe" only when
   * it is true.
   */
  private static final boolean isDos;
  /**
   * True when CompilerFactory reports javac; parseCompilerOptions uses it to decide whether to
   * pass the user options and whether to add "-nowarn".
   */
  private boolean useJavac = true;
  /**
   * Absolute or bare path of the compiler executable; compile(String[]) places it in
   * compilerCmd[0].
   */
  private String javaCompilerPath = null;

  public ExternalJavac()
  {
    init();
  }

  protected void init()
  {
    super.init();

    try {
      if (CompilerFactory.instance().isJavac()) {
        useJavac = true;
        _compiler = "javac";
        // For javac the executable is searched under the JDK home; otherwise only directly inside
        // the directory CompilerFactory reports.
        javaCompilerPath = getSystemJavac();
      }
      else {
        useJavac = false;
        javaCompilerPath = getOtherJavac(CompilerFactory.instance().getDir(), CompilerFactory.instance().getCommand());
      }
    }
    catch (InstantiationException e) {
      if (CompilerFactory.isDebug()) {
        System.err.println("!!! No valid java compiler found !!!");
        System.err.println(e.getMessage());
      }
      // If the lookup fails, the configured command is kept as a bare name (with ".exe" on DOS),
      // so Runtime.exec must resolve it when the compiler runs.
      javaCompilerPath = addExtension(CompilerFactory.instance().getCommand());
    }

    if (CompilerProperties.getBuildDebug()) {
      dump();
    }
  }

  protected void dump()
  {
    System.out.println("javaHome          " + javaHome);
    System.out.println("osName            " + osName);
    System.out.println("pathSep           " + pathSep);
    System.out.println("useJavac          " + useJavac);
    System.out.println("javaCompilerPath  " + javaCompilerPath);
  }

  public boolean invokeCompiler(String[] args, String firstFileName)
    throws CompilationException
  {
    // args becomes one "@path" element; the path contains the current thread's hash code.
    args = computeArgs(args, firstFileName);

    boolean retCode = compile(args);

    // The file name is recomputed from the current thread, so this delete only matches the file
    // written by computeArgs when both run on the same thread.
    if (DELETE_INTERMEDIATE_FILES) {
      try {
        new File(getJavacParamsFileName()).delete();
      } catch (SecurityException e) {
        if (CompilerProperties.getBuildDebug()) {
          System.out.println("Warning: error trying to delete intermediate file ... " + e.getMessage());
        }
      }
    }

    return retCode;
  }

  /**
   * Only wraps the string in a File; the path is not otherwise altered.
   */
  public static File normalize(String path)
  {
    return new File(path);
  }

  /**
   * Builds a path string from the extension directory followed by the absolute path of every entry
   * listed in it, not only jars. Example on Unix: ext dir "/jdk/lib/ext/" holding a.jar gives
   * "/jdk/lib/ext:/jdk/lib/ext/a.jar".
   */
  public static String getExtClasspath()
  {
    String extDir = CompilerFactory.instance().getExt();
    StringBuffer extClassPath = new StringBuffer();

    if (extDir != null)
      extDir = stripPath(extDir);
    else {
      extDir = stripPath(javaHome + File.separator + "lib" + File.separator + "ext");
    }

    File dir = normalize(extDir);

    // When the directory is missing, the java.ext.dirs value is used instead, or null is returned
    // if it is unset. dir still names the missing directory, so list() returns null and the result
    // is just the property value.
    if (!dir.isDirectory())
    {
      String extProp = System.getProperty("java.ext.dirs");

      if (extProp == null)
      {
        return null;
      }

      extDir = extProp;
    }

    extClassPath.append(extDir);

    String[] dirs = dir.list();
    File file = null;
    String jar = null;

    if (dirs != null) {
      for (int i = 0; i < dirs.length; ++i) {
        file = new File(dir, dirs[i]);
        jar = file.getAbsolutePath();
        extClassPath.append(File.pathSeparatorChar + jar);
      }
    }

    return extClassPath.toString();
  }

  /**
   * Lists four candidate runtime jars relative to java.home (lib/rt.jar, jre/lib/rt.jar,
   * ../Classes/classes.jar, ../Classes/ui.jar) without checking whether any of them exists.
   */
  public static String getBootClassPath()
  {
    String jdkHome = stripPath(javaHome);

    StringBuffer bootClassPath = new StringBuffer();
    bootClassPath.append(jdkHome + File.separator + "lib" + File.separator + "rt.jar");

    bootClassPath.append(File.pathSeparatorChar);
    bootClassPath.append(jdkHome + File.separator + "jre" + File.separator + "lib" + File.separator + "rt.jar");

    bootClassPath.append(File.pathSeparatorChar);
    bootClassPath.append(jdkHome + File.separator + ".." + File.separator + "Classes" + File.separator + "classes.jar");

    bootClassPath.append(File.pathSeparatorChar);
    bootClassPath.append(jdkHome + File.separator + ".." + File.separator + "Classes" + File.separator + "ui.jar");

    String path = bootClassPath.toString();
    // Both slash kinds become the platform separator; on Windows "C:/jdk/lib/rt.jar" becomes
    // "C:\jdk\lib\rt.jar".
    path = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);

    return path.toString();
  }

  /**
   * Matches _compiler case-insensitively against three names. An unknown name yields null, and a
   * known compiler that cannot be found throws InstantiationException.
   */
  private String getJavacCompiler()
    throws InstantiationException
  {
    Class javac = null;
    String path = null;

    if (CompilerProperties.getBuildDebug()) {
      System.out.println("Getting " + _compiler + " ...");
    }

    if (_compiler.equalsIgnoreCase("Javac"))
    {
      path = getSystemJavac();
    }

    if (_compiler.equalsIgnoreCase("Ojc"))
    {
      path = getOtherJavac(_compilerDir, "ojc");
    }

    if (_compiler.equalsIgnoreCase("Jikes"))
    {
      path = getOtherJavac(_compilerDir, "jikes");
    }

    if (CompilerProperties.getBuildDebug()) {
      System.out.println("Got " + _compiler + " ." + path);
    }

    return path;
  }

  /**
   * "javac" becomes "javac.exe" on DOS-like systems; a name already ending in ".exe" is unchanged,
   * so repeated calls are harmless. On other systems nothing changes.
   */
  private static String addExtension(String command)
  {
    if (isDos) {
      if (command.endsWith(".exe"))
      {
        return command;
      }
      return command + ".exe";
    }

    return command;
  }

  /**
   * Returns a File only when both arguments are non-null, dirName is an existing directory and the
   * command file exists in it; otherwise it returns null.
   */
  private static File findInDir(String dirName, String commandName)
  {
    File executable = null;

    if ((dirName != null) && (commandName != null)) {
      File dir = normalize(dirName);

      if (dir.isDirectory()) {
        executable = new File(dir, addExtension(commandName));

        if (!executable.exists()) executable = null;
      }
    }
    return executable;
  }

  public static String getJdkExecutable(String command)
    throws InstantiationException
  {
    // On NetWare no lookup happens and the bare command is returned.
    if (osName.indexOf("netware") > -1)
    {
      return command;
    }

    File jExecutable = null;
    String jdkHome = null;

    if (_compilerDir != null)
       jdkHome = stripPath(_compilerDir);
    else {
      jdkHome = stripPath(javaHome);
    }

    // A JRE nested in a JDK points back to the JDK: "/opt/jdk/jre/" becomes "/opt/jdk/jre", then
    // "/opt/jdk/", then "/opt/jdk" after the next stripPath.
    if (jdkHome.endsWith("jre")) {
      jdkHome = jdkHome.substring(0, jdkHome.length() - 3);
    }

    jdkHome = stripPath(jdkHome);

    // The search order is sh (on AIX only), then bin, then the home directory itself; the first
    // existing file wins.
    if (osName.equals("aix"))
    {
      jExecutable = findInDir(jdkHome + File.separator + "sh", command);
    }

    if (jExecutable == null) {
      jExecutable = findInDir(jdkHome + File.separator + "bin", command);
    }

    if (jExecutable == null) {
      jExecutable = findInDir(jdkHome, command);
    }

    if (jExecutable != null) {
      return jExecutable.getAbsolutePath();
    }

    throw new InstantiationException(addExtension(command) + " not found under " + jdkHome + ", please use a valid jdk or specify the location of your java compiler in server.xml using the <java-compiler .../> tag");
  }

  /**
   * Removes at most one trailing slash or backslash: "/jdk/" becomes "/jdk", "/jdk//" becomes
   * "/jdk/", and "/" stays as it is. Null is returned unchanged; the path must otherwise be
   * non-empty because charAt(length - 1) is read.
   */
  private static String stripPath(String path)
  {
    if (path == null)
    {
      return path;
    }

    String retPath = null;
    char lastchar = path.charAt(path.length() - 1);

    if (((lastchar != '\\') && (lastchar != '/')) || (path.length() <= 1))
    {
      retPath = path;
    }
    else
      retPath = path.substring(0, path.length() - 1);

    return retPath;
  }

  protected static String getSystemJavac()
    throws InstantiationException
  {
    // The extension is added here and again in findInDir; the endsWith check in addExtension keeps
    // this from producing ".exe.exe".
    return getJdkExecutable(addExtension("javac"));
  }

  /**
   * Unlike getJdkExecutable, this looks only directly inside home, with no bin or sh subdirectory.
   */
  protected static String getOtherJavac(String home, String command)
    throws InstantiationException
  {
    File jExecutable = null;

    jExecutable = findInDir(home, addExtension(command));

    if (jExecutable != null) {
      return jExecutable.getAbsolutePath();
    }

    throw new InstantiationException(addExtension(command) + " not found under " + home + ", specify the correct location of " + addExtension(command) + " in server.xml using the <java-compiler .../> tag");
  }

  // Writes the arguments to a parameters file and passes it to the compiler as "@file".
  private String[] computeArgs(String[] args, String firstFileName)
    throws CompilationException
  {
    File tmpFile = null;
    String applicationParametersString = Arrays.asList(args).toString();

    PrintWriter out = null;
    String location = getJavacParamsFileName();
    try {
      tmpFile = new File(location);
      out = new PrintWriter(new FileWriter(tmpFile));
      // Null entries are skipped, one argument per line. An argument containing a space (char 32)
      // has each backslash doubled and is passed through StringUtils.dq; for example, "C:\a b"
      // becomes "C:\\a b" before dq.
      for (int i = 0; i < args.length; ++i) {
        if (args[i] != null) {
          if (args[i].indexOf(32) >= 0) {
            out.println(StringUtils.dq(StringUtils.replace(args[i], "\\", "\\\\")));
          }
          else
            out.println(args[i]);
        }
      }
      out.flush();
      // File.toString yields the path, so the only element is "@" followed by the parameters file
      // location.
      return new String[] { "@" + tmpFile };
    }
    catch (IOException e)
    {
      throw new CompilationException("Error creating temporary file" + e + " @ " + location);
    }
    finally
    {
      // The writer is closed on every path, and close failures are ignored.
      if (out != null)
        try { out.close(); } catch (Throwable t) {
        }
    }
  }

  private String getJavacParamsFileName() {
    // Each thread gets its own file name under the factory's temp directory, derived from
    // Thread.hashCode.
    return CompilerFactory.instance().getTempDir() + File.separator + "javac.params." + Thread.currentThread().hashCode();
  }

  /**
   * Every recognized name leads to the same invokeCompiler call; any other name runs nothing and
   * throws nothing. The boolean result is discarded, so failures surface only as exceptions.
   */
  protected void compile(String[] args, String firstFileName)
    throws InstantiationException, CompilationException
  {
    try
    {
      if (CompilerProperties.getBuildDebug()) {
        System.out.println("Start Compilation using " + _compiler);
      }

      if (_compiler.equalsIgnoreCase("Javac"))
      {
        if (CompilerProperties.getBuildDebug()) {
          System.out.println("Using External Javac Compiler...");
        }

        invokeCompiler(args, firstFileName);
      } else if (_compiler.equalsIgnoreCase("Ojc"))
      {
        if (CompilerProperties.getBuildDebug()) {
          System.out.println("Using External OJC Compiler...");
        }

        invokeCompiler(args, firstFileName);
      } else if (_compiler.equalsIgnoreCase("Jikes"))
      {
        if (CompilerProperties.getBuildDebug()) {
          System.out.println("Using External Jikes Compiler...");
        }

        invokeCompiler(args, firstFileName);
      }
    }
    catch (NoClassDefFoundError e) {
      throw new CompilationException("Javac not found (" + e.getMessage() + ")");
    }
  }

  /**
   * size must equal the number of slots filled below. Non-Jikes with all values set: 2+2+2+2+1 =
   * 9. Jikes with an encoding: 2+2+2+2+1+4-2 = 11, because Jikes drops the encoding pair but gains
   * the bootclasspath and extdirs pairs.
   */
  protected String[] getCompilerArgs(String sourceDirectory, String targetDirectory, String encoding, String classpath)
  {
    int pos = 0;

    int size = 2;

    if (sourceDirectory != null) {
      size += 2;
    }

    if (targetDirectory != null) {
      size += 2;
    }

    if (encoding != null) {
      size += 2;
    }

    size += 1;

    if (_compiler.equalsIgnoreCase("Jikes")) {
      size += 4;
      if (encoding != null) {
        size -= 2;
      }
    }

    String[] compilerArgs = new String[size];

    compilerArgs[(pos++)] = "-classpath";
    // "." is always appended, so the current directory is searched last.
    compilerArgs[(pos++)] = (classpath + File.pathSeparatorChar + '.');

    if ((encoding != null) && 
      (!_compiler.equalsIgnoreCase("Jikes")))
    {
      compilerArgs[(pos++)] = "-encoding";
      compilerArgs[(pos++)] = encoding;
    }

    if (_compiler.equalsIgnoreCase("Jikes")) {
      compilerArgs[(pos++)] = "-bootclasspath";
      compilerArgs[(pos++)] = getBootClassPath();
      compilerArgs[(pos++)] = "-extdirs";
      compilerArgs[(pos++)] = getExtClasspath();
    }

    if (sourceDirectory != null) {
      compilerArgs[(pos++)] = "-sourcepath";
      compilerArgs[(pos++)] = sourceDirectory;
    }

    if (targetDirectory != null) {
      compilerArgs[(pos++)] = "-d";
      compilerArgs[(pos++)] = targetDirectory;
    }

    // "-g" when wrapper code is kept, otherwise "-O"; this flag takes the last slot.
    if (CompilerProperties.getKeepWrapperCode())
      compilerArgs[(pos++)] = "-g";
    else {
      compilerArgs[(pos++)] = "-O";
    }
    return compilerArgs;
  }

  /**
   * Appends to newOptions and returns how many were added. javac and ojc get _compilerOptions
   * split on whitespace. Any non-javac compiler also gets "-nowarn", so ojc receives both and
   * Jikes receives only "-nowarn".
   */
  private int parseCompilerOptions(ArrayList newOptions)
  {
    int numberOfOptions = 0;

    boolean isOjc = _compiler.equalsIgnoreCase("ojc");

    if ((useJavac) || (isOjc))
    {
      StringTokenizer st = new StringTokenizer(_compilerOptions);

      while (st.hasMoreTokens()) {
        String option = st.nextToken();

        ++numberOfOptions;
        newOptions.add(option);
      }
    }

    if (!useJavac) {
      newOptions.add("-nowarn");
      ++numberOfOptions;
    }

    return numberOfOptions;
  }

  public boolean compile(String[] args)
    throws CompilationException
  {
    int exitValue = -1;

    ArrayList newOptions = new ArrayList();

    int numberOfOptions = parseCompilerOptions(newOptions);

    // Layout is [executable, options..., args...]. Example: "/jdk/bin/javac", options "-g" and
    // args ["@/tmp/javac.params.7"] give 3 elements.
    String[] compilerCmd = new String[1 + numberOfOptions + args.length];

    compilerCmd[0] = javaCompilerPath;

    for (int i = 0; i < numberOfOptions; ++i) {
      String option = (String)newOptions.get(i);

      compilerCmd[(i + 1)] = option;
    }

    System.arraycopy(args, 0, compilerCmd, 1 + numberOfOptions, args.length);

    if (CompilerProperties.getBuildDebug()) {
      System.out.println("Args: " + Arrays.asList(compilerCmd));
    }

    // Runtime.exec throws NullPointerException on a null element, so nulls become empty strings.
    for (int i = 0; i < compilerCmd.length; ++i) {
      if (compilerCmd[i] == null) {
        if (CompilerProperties.getBuildDebug()) {
          System.out.println("Index " + i + " is null !!!");
        }
        compilerCmd[i] = "";
      }
    }

    ByteArrayOutputStream tmpErr = new ByteArrayOutputStream(OUTPUT_BUFFER_SIZE);

    ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(OUTPUT_BUFFER_SIZE);
    boolean success;
    Process process = null;
    try
    {
      process = Runtime.getRuntime().exec(compilerCmd);

      BufferedInputStream compilerErr = new BufferedInputStream(process.getErrorStream());

      BufferedInputStream compilerOut = new BufferedInputStream(process.getInputStream());

      // Both pipes are drained concurrently, so the compiler does not block on a full pipe while
      // waitFor waits.
      StreamPumper errPumper = new StreamPumper(compilerErr, tmpErr);

      StreamPumper outPumper = new StreamPumper(compilerOut, tmpOut);

      errPumper.start();
      outPumper.start();

      process.waitFor();
      exitValue = process.exitValue();

      // The pumpers are joined after the exit, so all output is in the buffers before they are
      // copied.
      errPumper.join();

      compilerErr.close();

      outPumper.join();

      compilerOut.close();

      process.destroy();

      tmpErr.close();
      // outputStream receives stderr first and then stdout; errBuff holds only stderr.
      tmpErr.writeTo(outputStream);
      errBuff = tmpErr.toByteArray();

      tmpOut.close();
      tmpOut.writeTo(outputStream);

      success = exitValue == 0;
    }
    catch (IOException ioe)
    {
      throw new CompilationException(ioe.getMessage());
    } catch (InterruptedException ie) {
      try {
        process.getErrorStream().close();
        process.getInputStream().close();
      } catch (IOException e) {
      }
      process.destroy();
      return false;
    }

    boolean isOkay = success;

    // Any error output marks the build as failed; a trailing "error(s)" summary or a non-zero exit
    // raises an exception.
    if (tmpErr.size() > 0) {
      isOkay = false;

      // Only error output longer than 7 characters is checked for a trailing "error" or "errors"
      // summary. Shorter error output still makes the result false, but without this exception.
      if (tmpErr.toString().length() > 7) {
        if (DELETE_INTERMEDIATE_FILES) {
          try {
            new File(getJavacParamsFileName()).delete();
          } catch (SecurityException e) {
            if (CompilerProperties.getBuildDebug()) {
              System.out.println("Warning: error trying to delete intermediate file ... " + e.getMessage());
            }
          }
        }
        String trimmedString = tmpErr.toString().replace('\n', ' ').trim();

        // Example: stderr "Foo.java:3: ';' expected\n1 error\n" trims to text ending in "error",
        // which throws the generic exception.
        if ((trimmedString.substring(trimmedString.length() - 5).equals("error")) || (trimmedString.substring(trimmedString.length() - 6).equals("errors")))
        {
          throw new CompilationException("compilation error occurred");
        }
      }
    }
    // A non-zero exit throws with all collected output as the message, even when stderr was empty.
    if (!success) {
      throw new CompilationException(outputStream.toString());
    }

    return isOkay;
  }

  /**
   * Throws InstantiationException when the configured compiler cannot be located; the path found
   * is discarded.
   */
  public void checkIfValid()
    throws InstantiationException
  {
    getJavacCompiler();
  }

  static
  {
    // Windows (";" separator) gives true; NetWare is excluded even when it uses ";".
    isDos = (pathSep.equals(";")) && (osName.indexOf("netware") <= -1);
  }

  /**
   * Copies a stream into out in chunks of up to BUFFER_SIZE until read returns -1. An interrupt or
   * an I/O error ends the thread silently, leaving whatever was copied so far.
   */
  static class StreamPumper extends Thread
  {
    private BufferedInputStream stream;
    private boolean endOfStream = false;
    private int SLEEP_TIME = 100;

    private OutputStream out;

    public StreamPumper(BufferedInputStream is, OutputStream out)
    {
      this.stream = is;
      this.out = out;
    }

    public void pumpStream()
      throws IOException
    {
      byte[] buf = new byte[BUFFER_SIZE];

      // A read of zero bytes neither writes nor ends the loop.
      if (!this.endOfStream) {
        int bytesRead = this.stream.read(buf, 0, BUFFER_SIZE);

        if (bytesRead > 0) {
          this.out.write(buf, 0, bytesRead);
        }
        else if (bytesRead == -1) {
          this.endOfStream = true;
        }
      }
    }

    public void run()
    {
      try
      {
        while (!this.endOfStream) {
          pumpStream();
      
          // The thread sleeps 100 ms after every read, so at most one 8192-byte chunk is copied
          // per sleep, which is about 80 KB per second.
          sleep(this.SLEEP_TIME);
        }
      }
      catch (InterruptedException ie)
      {
      } catch (IOException ioe) {
      }
    }
  }
}
