package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the default (English) ResourceBundle for jml.</p>
 *
 */
public class LocalStrings extends ListResourceBundle
{
    /** English message strings for jml. */
    static final  Object[][] contents =
    { 
      {"bad_url", "JML Transform: Unable to build a complete URL path from href. Request path: {0} App path: {1}"}
    };
    
    /**
     * Holds one key, bad_url. When the message is formatted, {0} is the request path and {1} the
     * application path.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
