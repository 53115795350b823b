package oracle.jsp.util;

import java.util.ListResourceBundle;

/**
 * Default (English) bundle for the base name oracle.jsp.util.LocalStrings, used by JspUtil. The
 * locale variants beside it carry the same keys.
 */
public class LocalStrings extends ListResourceBundle {

    public Object[][] getContents () {
        return contents;
    }

    /**
     * Keys must match the names passed to getString. In no_context_path, {0} and {1} are
     * MessageFormat arguments.
     */
    final static Object[][] contents = {
        {"invalid_dots", "Invalid use of \"..\" in the path: it leads above the root of the path."},
        {"no_app_path", "Unable to determine the file system path of the application from its servlet context."},
        {"no_context_path", "Unable to determine the context path because the servlet path is not part of the request URI: requestURI: {0} servletPath: {1}"},
    };
}
