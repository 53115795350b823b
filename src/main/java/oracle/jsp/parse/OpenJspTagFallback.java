package oracle.jsp.parse;

/** JSP TAG DESCRIPTION:
 * The fallback tag holds what a browser shows when it cannot start the Java plugin of the
 * enclosing jsp:plugin. The plugin emits it inside the NOEMBED element.
 * <pre>
 * <jsp:fallback> Plugin tag OBJECT or EMBED not supported by browser. </jsp:fallback>
 * </pre>
 */
public class OpenJspTagFallback extends OpenJspTagHandler
{
  public OpenJspTagFallback()
  {
    htmlTag = "fallback";
  }
}
