package oracle.jsp.runtimev2;

import oracle.jsp.provider.JspResourceProvider;

/**
 * Keeps the auxiliary objects of the compiled pages (line maps and
 * dependencies saved by the translator, in the .jpa files beside the page
 * classes) for the time after the compilation.
 */
public abstract class JspAuxObjProvider
{
  /** Directory of the page classes, used when no repository is given */
  protected String repositoryRoot;

  protected JspAuxObjProvider(String repositoryRoot)
  {
    this.repositoryRoot = repositoryRoot;
  }

  /**
   * Saves obj under name. A failure is logged, not thrown: the page can
   * still run without its auxiliary object.
   * @param repository the page repository, or null for the directory
   *        given to the constructor
   */
  public abstract void put(JspResourceProvider repository, String name, Object obj);

  /**
   * The object saved under name, or null when there is none or it cannot
   * be read.
   */
  public abstract Object get(JspResourceProvider repository, String name);
}
