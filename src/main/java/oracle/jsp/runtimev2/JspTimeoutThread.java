package oracle.jsp.runtimev2;

import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * Daemon thread that periodically removes the pages that have not been
 * used for jsp_timeout seconds from a page table. It wakes up every half
 * timeout, so a page is removed between one and one and a half timeouts
 * after its last use. Interrupting the thread ends it.
 */
public class JspTimeoutThread extends Thread
{
  private static final String MSG_FILE = "oracle.jsp.LocalStrings";

  private JspPageTable pageTable;
  private ServletContext sc;
  /** Sleep between two checks, in milliseconds */
  private long interval;

  /**
   * @param pageTable the table to clean up
   * @param sc context used for logging
   * @param timeout idle time in seconds after which a page is removed
   */
  public JspTimeoutThread(JspPageTable pageTable, ServletContext sc, int timeout)
  {
    super("JspTimeoutThread");
    this.pageTable = pageTable;
    this.sc = sc;
    this.interval = Math.max(1L, timeout * 1000L / 2);
    setDaemon(true);
  }

  public void run()
  {
    try
    {
      while (!isInterrupted())
      {
        sleep(interval);
        pageTable.checkTimeout();
      }
    }
    catch (InterruptedException ie)
    {
      // the page table is being destroyed
    }
    catch (Throwable th)
    {
      if (sc != null)
        sc.log(ResourceBundle.getBundle(MSG_FILE).getString("timeout_fatal"), th);
    }
  }
}
