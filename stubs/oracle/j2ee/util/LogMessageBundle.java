/* Stand-in for the application server's log message bundle base class (not the real library):
 * a plain ListResourceBundle whose subclasses supply their {message ID, pattern} rows through
 * getContents. */
package oracle.j2ee.util;

import java.util.ListResourceBundle;

public abstract class LogMessageBundle extends ListResourceBundle
{
}
