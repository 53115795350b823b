/*
 * Runs per application: it sleeps, scans every page entry, and calls a static no-argument
 * _clearText method on idle entries' servlet classes via reflection. It then marks the entry
 * cleared until returnServlet resets the flag. Interruption ends the loop silently, while any
 * other exception is logged and also ends the thread.
 */
package oracle.jsp.app;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

/**
 * <p>
 * The Timeout Thread is responsible for invoking the _clearText method for all
 * servlets whose external resources have not been referenced for a given period of time.</p>
 *
 */

public class
TimeoutThread extends Thread
{
  /**
   * Timeout is in seconds and sleep takes milliseconds, so multiplying by 500 gives half a period;
   * for example, 60 seconds means a 30000 ms sleep.
   */
  long externalResourcesTimeout = 0;
  JspPageTable pageTable;
  ServletContext servletContext;
  JspApplication app;
  private static final String MSG_FILE = "oracle.jsp.app.LocalStrings";
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);

  public
    TimeoutThread(JspApplication app, JspPageTable pageTable, ServletContext servletContext, 
    long externalResourcesTimeout)
  {
    super("TimeoutThread: " + app.getName());
    this.externalResourcesTimeout = externalResourcesTimeout;
    this.pageTable = pageTable;
    this.servletContext = servletContext;
    this.app = app;
  }

  public void
  run()
  {    
    try 
    {
      while (true) 
      { 
        //
	// check twice per timeout period (timeout is in seconds)
	//
        sleep(externalResourcesTimeout * 500);  

        JspPageEntry pageEntry;        
        Enumeration pageEntries = pageTable.elements();
	while(pageEntries.hasMoreElements())
	{
	  pageEntry = (JspPageEntry) pageEntries.nextElement();
	  // Example: with a 60 second timeout and lastAccessed at 1000000 ms, the entry qualifies once
	  // the clock passes 1060000 ms, provided nothing holds a reference.
	  if (
	        ( pageEntry.getRefCount() == 0) && 
	        ( !pageEntry.getExternalResourcesCleared() ) &&
                ( pageEntry.getLastAccessed() + externalResourcesTimeout* 1000 < System.currentTimeMillis()) 
	     ) 
	  {
	    try 
	    {
	      Class servletClass = pageEntry.getServletClass(); 
	      // getMethod finds only public methods, and a null target requires the method to be
	      // static. A failure is logged for this entry alone and the flag stays false, so it is
	      // retried on the next pass.
	      Method m = servletClass.getMethod("_clearText", null);
	      m.invoke(null, null);
	      pageEntry.setExternalResourcesCleared(true);
	    }
  	    catch (Exception e)
	    {
 	      servletContext.log(msgs.getString("timeout_reflection") + app.getName(), e);
	    }
          } 
        } //while
      } //while
    }
    catch (InterruptedException e) 
    {
    }
    catch (Exception e) 
    {
      servletContext.log( msgs.getString("timeout_fatal") + app.getName(), e);
    }
  } //run
} //TimeoutThread
