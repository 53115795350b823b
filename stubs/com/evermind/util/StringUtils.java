/* Stand-in for the application server's string utilities (not the real library): the quoting
 * and replacing that the external compiler call uses. */
package com.evermind.util;

public class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * The text in double quotes: abc gives "abc".
     */
    public static String dq(String s)
    {
        return "\"" + s + "\"";
    }

    /**
     * Replaces every occurrence of from in s with to, left to right; an empty from changes
     * nothing.
     */
    public static String replace(String s, String from, String to)
    {
        if (s == null || from == null || from.length() == 0)
            return s;
        StringBuffer result = new StringBuffer(s.length());
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0)
        {
            result.append(s, start, i).append(to);
            start = i + from.length();
        }
        result.append(s.substring(start));
        return result.toString();
    }
}
