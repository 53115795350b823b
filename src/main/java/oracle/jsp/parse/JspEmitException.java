package oracle.jsp.parse;

/**
 * An error while writing the Java code of a page.
 */
public class JspEmitException extends Exception
{
}
