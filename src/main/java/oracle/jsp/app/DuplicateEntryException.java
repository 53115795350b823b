package oracle.jsp.app;

/**
 * Thrown when an entry is added to a table that already holds an entry
 * under the same key.
 *
 */
public class DuplicateEntryException extends Exception
{
  /**
   * The message is passed unchanged to Exception as the detail text.
   */
  public DuplicateEntryException(String msg)
  {
      super(msg);
  }
}
