/*
 * Maps page names to JspPageEntry objects, with every access locked on the table. getEntry and
 * removeEntry return null for an unknown name. putEntry throws DuplicateEntryException for a name
 * already present instead of replacing the entry.
 */
package oracle.jsp.app;

import java.util.Enumeration;
import java.util.Hashtable;

    public class
JspPageTable
{ 
  Hashtable pages = null;
    
  public
    JspPageTable()
  {
     pages = new Hashtable();
  }
    
  public synchronized JspPageEntry
    getEntry(String name)
  {
    return (JspPageEntry) pages.get(name);
  }
  
  public synchronized void
    putEntry(String name, JspPageEntry entry) throws
    DuplicateEntryException
  {
    if (pages.containsKey(name)) {
      throw new DuplicateEntryException(name);
    }
    else {
      pages.put(name, entry);
    }
  }

  public synchronized JspPageEntry 
    removeEntry(String name)
  {
    return (JspPageEntry) pages.remove(name);
  }
  
  /**
   * The enumeration is used after the table lock is released.
   */
  public synchronized Enumeration elements()
  {
    return pages.elements();
  }
  
  public synchronized Enumeration keys()
  {
    return pages.keys();
  }
}
