package oracle.jsp.parse;

import java.io.Serializable;

/**
 * Holds the runtime node tree of a page in generic servlet mode so that it can be written to the
 * .nodejpa file and read back.
 */
public class JspTreeAuxObj implements Serializable
{
  private static final long serialVersionUID = 1L;

  public Object nodeObj;
}
