package oracle.jsp.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Describes the Java compiler the compilers of this package run: its name
 * (javac, ojc or jikes; modern and classic mean javac), the directory and
 * command of its executable, the extension directory and the directory for
 * temporary files. The defaults come from the system properties
 * oracle.jsp.compiler.name, .dir, .ext, .tempdir and .debug; the JDK's javac
 * is used when none is set.
 */
public class CompilerFactory
{
  private static CompilerFactory instance;

  private String name;
  private String dir;
  private String ext;
  private String tempDir;
  private String encoding;
  private boolean inProcess;
  private static boolean debug = Boolean.getBoolean("oracle.jsp.compiler.debug");

  private CompilerFactory()
  {
    name = System.getProperty("oracle.jsp.compiler.name", "javac");
    dir = System.getProperty("oracle.jsp.compiler.dir");
    ext = System.getProperty("oracle.jsp.compiler.ext");
    tempDir = System.getProperty("oracle.jsp.compiler.tempdir",
                                 System.getProperty("java.io.tmpdir"));
  }

  public static synchronized CompilerFactory instance()
  {
    if (instance == null)
      instance = new CompilerFactory();
    return instance;
  }

  public static boolean isDebug()
  {
    return debug;
  }

  /**
   * Selects the compiler by name.
   */
  public synchronized void setName(String name)
  {
    this.name = (name == null || name.length() == 0) ? "javac" : name;
  }

  /**
   * Encoding of the sources when a compile does not name one.
   */
  public synchronized void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public synchronized String getEncoding()
  {
    return encoding;
  }

  /**
   * Whether the JDK's javac runs inside this Java VM (javax.tools) instead of
   * as a separate process.
   */
  public synchronized void setInProcess(boolean inProcess)
  {
    this.inProcess = inProcess;
  }

  /**
   * A compiler of the files of the file system: the selected compiler as a
   * separate process, or the JDK's javac in this VM when set in process. The
   * loader is not needed for either.
   */
  public FileLinkedCompiler create(ClassLoader loader)
  {
    final ExternalJavac external = new ExternalJavac();
    if (!inProcess || !isJavac())
      return external;
    return new FileLinkedCompiler()
    {
      protected String[] getCompilerArgs(String sourceDirectory, String targetDirectory,
                                         String encoding, String classpath)
      {
        return external.getCompilerArgs(sourceDirectory, targetDirectory, encoding, classpath);
      }

      protected void compile(String[] args, String firstFileName) throws CompilationException
      {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null)
          throw new CompilationException("No Java compiler in this VM (a JDK is needed) for " + firstFileName);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        if (javac.run(null, outputStream, err, args) != 0)
        {
          errBuff = err.toByteArray();
          throw new CompilationException(new String(errBuff));
        }
      }
    };
  }

  /**
   * Whether the compiler is the JDK's javac.
   */
  public synchronized boolean isJavac()
  {
    return name.equalsIgnoreCase("javac") || name.equalsIgnoreCase("modern")
           || name.equalsIgnoreCase("classic");
  }

  /**
   * Directory of the compiler executable; null for the JDK's.
   */
  public synchronized String getDir()
  {
    return dir;
  }

  /**
   * Name of the compiler executable.
   */
  public synchronized String getCommand()
  {
    return isJavac() ? "javac" : name.toLowerCase();
  }

  /**
   * Extension directory passed to compilers that need one; null for the
   * one of the running Java.
   */
  public synchronized String getExt()
  {
    return ext;
  }

  /**
   * Directory for the argument files of the compilers.
   */
  public synchronized String getTempDir()
  {
    File f = new File(tempDir);
    if (!f.isDirectory())
      f.mkdirs();
    return tempDir;
  }
}
