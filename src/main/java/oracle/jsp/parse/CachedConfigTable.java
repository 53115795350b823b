package oracle.jsp.parse;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Configuration objects read once per application, such as the parsed tag libraries, shared by
 * the translations of all its pages. An object is stored under its class and a name, so the key
 * of a tag library registered under "/WEB-INF/lib/a.jar" is
 * "oracle.jsp.parse.OracleTagLibraryInfo:/WEB-INF/lib/a.jar".
 * <p>
 * When the table takes the timestamp of an object's location itself, a lookup finds the object
 * only while that location is unchanged, so an edited TLD is read again.
 */
public class CachedConfigTable
{
  private Hashtable table = new Hashtable();

  private static String key(Class cls, String name)
  {
    return cls.getName() + ":" + name;
  }

  /**
   * Stores obj under name, read from the resource of the same name.
   */
  public void setConfigObject(String name, Object obj, JspParseState st)
    throws IOException
  {
    setConfigObject(name, obj, name, false, st);
  }

  /**
   * Stores obj under name. location is the resource it was read from, a path of the application
   * or, when direct, a file system path; null means name itself.
   */
  public void setConfigObject(String name, Object obj, String location, boolean direct,
                              JspParseState st)
    throws IOException
  {
    if (name == null || obj == null)
      return;
    CachedConfigEntry entry = new CachedConfigEntry(obj, location, direct, 0);
    entry.timestamp = lastModified(location != null ? location : name, direct, st);
    entry.checkTimestamp = entry.timestamp > 0;
    table.put(key(obj.getClass(), name), entry);
  }

  /**
   * Stores obj with the timestamp its caller already knows, which is not checked on lookup.
   */
  public void setConfigObject(String name, Object obj, String location, boolean direct,
                              JspParseState st, Long timestamp)
    throws IOException
  {
    if (name == null || obj == null)
      return;
    CachedConfigEntry entry = new CachedConfigEntry(obj, location, direct,
                                                    timestamp == null ? 0 : timestamp.longValue());
    table.put(key(obj.getClass(), name), entry);
  }

  /**
   * The entry stored under name for class cls, or null when there is none or its location has
   * changed since (the stale entry is then dropped). A tag library stored under its URI whose
   * TLD file of the application has changed is read again from that file, which stores it anew.
   */
  public CachedConfigEntry getCachedConfigEntry(String name, Class cls, JspParseState st)
  {
    if (name == null)
      return null;
    String k = key(cls, name);
    CachedConfigEntry entry = (CachedConfigEntry)table.get(k);
    if (entry == null || !entry.checkTimestamp)
      return entry;
    String location = entry.overridingLocation != null ? entry.overridingLocation : name;
    if (lastModified(location, entry.direct, st) != entry.timestamp)
    {
      table.remove(k);
      if (cls != OracleTagLibraryInfo.class || entry.direct || location.equals(name) ||
          !location.endsWith(".tld"))
        return null;
      try
      {
        XMLUtil.getTagLib(null, null, location, st, location);
      }
      catch (JspParseException e)
      {
        return null;
      }
      return (CachedConfigEntry)table.get(k);
    }
    return entry;
  }

  public Object getConfigObject(String name, Class cls, JspParseState st)
  {
    CachedConfigEntry entry = getCachedConfigEntry(name, cls, st);
    return entry == null ? null : entry.configObject;
  }

  /**
   * True when an object of the named class is stored.
   */
  public boolean containsClass(String className)
  {
    String prefix = className + ":";
    for (Enumeration e = table.keys(); e.hasMoreElements(); )
      if (((String)e.nextElement()).startsWith(prefix))
        return true;
    return false;
  }

  /**
   * The keys of all entries, each "class:name".
   */
  public Enumeration getConfigObjectEnum()
  {
    return table.keys();
  }

  /**
   * The modification time of a location, or 0 when it cannot be read (it is then not checked).
   */
  private static long lastModified(String location, boolean direct, JspParseState st)
  {
    try
    {
      if (direct)
        return new File(location).lastModified();
      if (st == null || st.parms == null || st.parms.resourceProvider == null)
        return 0;
      return XMLUtil.getLastModified(st, location);
    }
    catch (Exception e)
    {
      return 0;
    }
  }
}
