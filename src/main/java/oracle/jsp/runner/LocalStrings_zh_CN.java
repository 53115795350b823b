/*
 * Supplies the zh_CN message table for the runner package as a ListResourceBundle. getContents
 * hands the shared static array to the bundle lookup, which finds each message by its string key.
 * Several entries carry a {0} placeholder that the caller fills in when formatting the message.
 */
package oracle.jsp.runner;

import java.util.ListResourceBundle;

public class LocalStrings_zh_CN extends ListResourceBundle
{

    public LocalStrings_zh_CN()
    {
    }

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a lookup key with its message text. getContents returns this array itself,
     * not a copy.
     */
    static final Object contents[][] = {
        {
            "cannot_create_class", "\uff55\uff4e\uff41\uff42\uff4c\uff45 \uff54\uff4f \uff49\uff4e\uff53\uff54\uff41\uff4e\uff54\uff49\uff41\uff54\uff45 \uff43\uff4c\uff41\uff53\uff53 {0}"
        }, {
            "bad_class_access", "\uff49\uff4c\uff4c\uff45\uff47\uff41\uff4c \uff41\uff43\uff43\uff45\uff53\uff53 \uff54\uff4f \uff43\uff4c\uff41\uff53\uff53 {0}"
        }, {
            "cannot_load_class", "\uff55\uff4e\uff41\uff42\uff4c\uff45 \uff54\uff4f \uff4c\uff4f\uff41\uff44 \uff43\uff4c\uff41\uff53\uff53 {0}"
        }, {
            "pre_2.1", "JspRunner: \uff52\uff45\uff51\uff55\uff49\uff52\uff45\uff53 \uff56\uff45\uff52\uff53\uff49\uff4f\uff4e \uff53\uff45\uff52\uff56\uff4c\uff45\uff54 2.1 \uff4f\uff52 \uff47\uff52\uff45\uff41\uff54\uff45\uff52. \uff50\uff52\uff45-2.1 \uff53\uff45\uff52\uff56\uff4c\uff45\uff54 \uff49\uff4e\uff54\uff45\uff52\uff46\uff41\uff43\uff45\uff53 \uff44\uff45\uff54\uff45\uff43\uff54\uff45\uff44."
        }
    };
}
