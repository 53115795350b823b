/*
 * Checked exception carrying either an error code with a message or a wrapped root cause; each
 * constructor fills only its own fields and leaves the rest at 0 or null.
 */
package oracle.jsp.provider;

public class JspReqResourceException extends Exception
{
  private int errCode = 0;
  private String msg  = null;
  private Throwable root = null;

  public JspReqResourceException(int errCode, String msg)
    {
      super();
      this.errCode = errCode;
      this.msg = msg;
    }

  public JspReqResourceException(Throwable root)
    { this.root = root; }

  public int getErrCode()
    { return errCode; }

  public String getMsg()
    { return msg; }

  public Throwable getRoot()
    { return root; }
}
