package oracle.jsp.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.jsp.parse.Jsp2JavaParms;
import oracle.jsp.provider.JspCompileException;
import oracle.jsp.provider.JspCompiler;
import oracle.jsp.provider.JspResourceProvider;

/**
 * A compiler that compiles source files of the file system by running a
 * Java compiler on them (see CompilerFactory for which one). Subclasses
 * give the compiler arguments and run it; the compiler output is collected
 * in outputStream, the error output in errBuff.
 * <p>
 * As a JspCompiler it compiles the generated source of a page beside its
 * source in the page repository, so it can be named by the init parameter
 * jspjavacompiler.
 */
public abstract class FileLinkedCompiler extends JspCompiler
{
  /** Whether the argument files are deleted after compiling */
  protected static boolean DELETE_INTERMEDIATE_FILES =
    !Boolean.getBoolean("oracle.jsp.compiler.keepIntermediateFiles");

  /** Directory of the compiler executable; null for the JDK's */
  protected static String _compilerDir;

  /** Name of the compiler: javac, ojc or jikes */
  protected String _compiler;
  /** Options given to the compiler, separated by blanks */
  protected String _compilerOptions = "";
  /** The error output of the last compile */
  protected byte[] errBuff;
  /** Receives all the output of the compiler */
  protected OutputStream outputStream = new ByteArrayOutputStream();

  /**
   * Takes the compiler from the factory. The option words are read from
   * the system property oracle.jsp.compiler.options.
   */
  protected void init()
  {
    CompilerFactory factory = CompilerFactory.instance();
    _compiler = factory.getCommand();
    _compilerDir = factory.getDir();
    _compilerOptions = System.getProperty("oracle.jsp.compiler.options", "");
  }

  /**
   * The arguments that make the compiler read sources from
   * sourceDirectory, write classes to targetDirectory, read sources in
   * encoding and search classpath. Null arguments are left out.
   */
  protected abstract String[] getCompilerArgs(String sourceDirectory, String targetDirectory,
                                              String encoding, String classpath);

  /**
   * Runs the compiler with args (the options followed by the files);
   * firstFileName is the first source file.
   */
  protected abstract void compile(String[] args, String firstFileName)
    throws InstantiationException, CompilationException;

  /**
   * Compiles the files (paths of the file system). The properties
   * "classpath" and "encoding" are passed to the compiler.
   * @param sourceDirectory source path, or null
   * @param targetDirectory directory for the classes, or null for beside
   *        the sources
   */
  public synchronized void compile(List files, String sourceDirectory,
                                   String targetDirectory, Map properties)
    throws CompilationException
  {
    if (files == null || files.isEmpty())
      return;
    String classpath = (properties == null) ? null : (String) properties.get("classpath");
    String encoding = (properties == null) ? null : (String) properties.get("encoding");
    if (classpath == null)
      classpath = System.getProperty("java.class.path");
    if (encoding == null)
      encoding = CompilerFactory.instance().getEncoding();

    List args = new ArrayList(Arrays.asList(getCompilerArgs(sourceDirectory, targetDirectory,
                                                            encoding, classpath)));
    for (int i = 0; i < files.size(); i++)
      args.add(files.get(i).toString());

    ((ByteArrayOutputStream) outputStream).reset();
    errBuff = null;
    try
    {
      compile((String[]) args.toArray(new String[args.size()]), files.get(0).toString());
    }
    catch (InstantiationException e)
    {
      throw new CompilationException(e.getMessage());
    }
    catch (CompilationException e)
    {
      // A compiler run as a process leaves its messages in outputStream, not in the exception.
      String text = outputStream.toString();
      if (text.length() > 0)
        throw new CompilationException(text);
      throw e;
    }
  }

  /**
   * Compiles the generated source of a page; the class goes beside it. The
   * class path comes from the class loaders of the page.
   */
  public long compile(String javaPage, int language, String encoding,
                      JspResourceProvider repository, JspResourceProvider provider,
                      Jsp2JavaParms parms)
    throws JspCompileException, IOException
  {
    File source = getSourceFile(javaPage, repository);
    String name = source.getName();
    File classFile = new File(source.getParentFile(),
                              name.substring(0, name.lastIndexOf('.')) + ".class");
    // Only a successful compile writes the class again.
    classFile.delete();

    java.util.HashMap properties = new java.util.HashMap();
    properties.put("classpath", getClassPath(parms == null ? null : parms.classLoader));
    if (encoding != null)
      properties.put("encoding", encoding);

    String output;
    synchronized (this)
    {
      try
      {
        compile(Arrays.asList(new String[] {source.getAbsolutePath()}), null, null, properties);
        output = null;
      }
      catch (CompilationException e)
      {
        output = e.getMessage();
      }
      if (output != null || !classFile.exists())
      {
        String text = outputStream.toString();
        throw new JspCompileException("Errors compiling " + source.getAbsolutePath()
                                      + " with " + _compiler + ":\n"
                                      + (text.length() > 0 ? text : String.valueOf(output)));
      }
    }
    return classFile.lastModified();
  }
}
