package oracle.jsp.parse;

/**
 * Signals that a TLD read from a jar under /WEB-INF/lib declares the URI of a standard tag library
 * (JSTL or JSF core) while the container's own copies are in use. Reading that jar stops: the
 * jar scan in XMLUtil leaves the rest of the jar alone, and the TLD cache leaves the jar out of
 * its file.
 * <p>
 * It is unchecked because it passes through the TLD reading methods, which declare only the
 * exceptions of a malformed TLD, up to the scan that owns the jar.
 */
public class StandardTagLibIncludedException extends RuntimeException
{
  public StandardTagLibIncludedException()
  {
    super();
  }
}
