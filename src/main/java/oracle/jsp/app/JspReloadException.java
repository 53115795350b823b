package oracle.jsp.app;

/**
 * Thrown when a page or the application was changed while a request was being served: the
 * application has been invalidated and the request is served again from a fresh one.
 */
public class JspReloadException extends Exception
{
  public JspReloadException()
  {
  }
}
