package oracle.jsp.parse;

import java.io.Serializable;

/**
 * What the translation of a page leaves beside the generated class (the .jpa file): the map from
 * Java lines back to JSP lines for error reports, and the files the page depends on.
 */
public class JspCompilationAuxObj implements Serializable
{
  private static final long serialVersionUID = 1L;

  public LineInfoMapObj[] lineMap;
  public DependencyFile[] dependentFiles;
}
