package oracle.jsp.parse;

/**
 * One object of a CachedConfigTable with where it was read from. The timestamp is the last
 * modification time of that location when the object was stored, or 0 when it is not checked.
 */
public class CachedConfigEntry
{
  public Object  configObject;

  /**
   * The file or jar the object was read from, or null.
   */
  public String  overridingLocation;

  /**
   * True when overridingLocation is a file system path outside the web application.
   */
  public boolean direct;

  public long    timestamp;

  /**
   * True when the timestamp was taken by the table itself and is compared on each lookup.
   */
  boolean        checkTimestamp;

  public CachedConfigEntry(Object configObject, String overridingLocation,
                           boolean direct, long timestamp)
  {
    this.configObject       = configObject;
    this.overridingLocation = overridingLocation;
    this.direct             = direct;
    this.timestamp          = timestamp;
  }
}
