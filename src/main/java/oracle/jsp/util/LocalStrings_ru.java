/*
 * Supplies the Russian-locale entries of a resource bundle as a fixed key/value table, which
 * ListResourceBundle reads through getContents.
 */
package oracle.jsp.util;

import java.util.ListResourceBundle;

public class LocalStrings_ru extends ListResourceBundle {

    public Object[][] getContents () {
        // Returns the shared static table itself; ListResourceBundle builds its key lookup from
        // it.
        return contents;
    }

    /**
     * Keys must match the names the callers look up; the {0} and {1} in no_context_path are
     * MessageFormat placeholders filled with the request URI and a second argument.
     */
    final static Object[][] contents = {
        {"invalid_dots", "\u0418\u0437\u043f\u042a\u0435\u0432\u042d\u042e\u0418\u0437\u043f \u042d\u0438\u043d\u043c\u042d \u0439\u043b\u042e\u043c\u042e\u0437\u043d\u0439\u043b \u0432\u0437\u0432 \u043d\u0431\u042e\u043d \u0439\u042a\u043d\u0431\u0439."},
        {"no_app_path", "\u0424\u0437\u042a\u042b\u0435\u042e\u0424\u0437 \u043d\u0438\u043d \u042d\u042e\u043d\u042e\u043b\u0436\u0432\u0437\u042e\u042d\u042e\u043d \u0439\u042a\u0430\u042e\u0439\\'\u043c \u042a\u0439\u0439\u0435\u0432\u042c\u042a\u043d\u0432\u0438\u0437\u042a\u0439\u0439\u0435 \u0439\u042a\u043d\u0431\u0439."},
        {"no_context_path", "\u042c\u042a\u0437\u0437\u0438\u043d\u042c\u042a \u042d\u042e\u043d\u042e\u043b\u0436\u0432\u0437\u042e\u042d\u042e\u043d \u043d\u0431\u042e\u043d \u042c\u0438\u0437\u043d\u042e\u0441\u043d\u042c\u0438 \u0439\u042a\u043d\u0431\u0439 \u042b\u042a\u043c\u042e\u042d\u042b\u042a \u0438\u0437\u0438 \u043d\u0431\u042e\u043d \u043b\u042e\u043a\u043e\u042e\u043c\u043d\u043b\u042e \u0438\u042b\u0433\u042e\u042c\u043d\u0438\u042b: requestURI: {0} \u0439\u042a\u043d\u0431\u0418\u0437\u042f\u0438\u0439\u042a\u043d: {1}"},
    };
}
