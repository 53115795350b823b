package oracle.jsp.dms;

/**
 * Thrown when a phase event is used out of order, such as stopped on a thread that has not
 * started it.
 */
public class DMSInconsistentUseException extends Exception
{
    public DMSInconsistentUseException(String message)
    {
        super(message);
    }
}
