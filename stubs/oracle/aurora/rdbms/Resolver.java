/* Stand-in for the database's class resolver (not the real library): a resolver spec is a list
 * of terms "((pattern schema) (pattern schema) ...)". A name is looked for in the schemas of the
 * terms whose pattern matches it, in the order of the terms. A pattern is "*" (every name), a
 * package followed by ".*" (the names in that package and its sub-packages) or a full class name.
 * The schema "-" ends the search for the names its pattern matches: they are left unresolved. */
package oracle.aurora.rdbms;

import java.util.ArrayList;
import java.util.List;

public class Resolver
{
    private final String spec;
    private final String[] patterns;
    private final String[] schemas;

    /**
     * @param spec the resolver spec, e.g. "((* SCOTT) (* PUBLIC))"
     * @throws InvalidResolverPatternException if spec is not a list of (pattern schema) terms
     */
    public Resolver(String spec) throws InvalidResolverPatternException
    {
        if (spec == null)
            throw new InvalidResolverPatternException("no resolver spec");
        this.spec = spec.trim();
        List pats = new ArrayList();
        List names = new ArrayList();
        parse(this.spec, pats, names);
        patterns = (String[]) pats.toArray(new String[pats.size()]);
        schemas = (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The schemas to look for name in, in order. The name is a class name with '.' or a resource
     * name with '/' between its parts.
     */
    public String[] schemasFor(String name)
    {
        String path = name.replace('.', '/');
        List result = new ArrayList();
        for (int i = 0; i < patterns.length; i++)
        {
            if (!matches(patterns[i], name, path))
                continue;
            if (schemas[i].equals("-"))
                break;
            if (!result.contains(schemas[i]))
                result.add(schemas[i]);
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Every schema the spec names, in order, without repeats ("-" left out).
     */
    public String[] getSchemas()
    {
        List result = new ArrayList();
        for (int i = 0; i < schemas.length; i++)
        {
            if (!schemas[i].equals("-") && !result.contains(schemas[i]))
                result.add(schemas[i]);
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * The spec this resolver was made from.
     */
    public String toString()
    {
        return spec;
    }

    // A pattern against a name given both as written and with '/' for '.'.
    private static boolean matches(String pattern, String name, String path)
    {
        if (pattern.equals("*"))
            return true;
        if (pattern.endsWith(".*") || pattern.endsWith("/*"))
        {
            String prefix = pattern.substring(0, pattern.length() - 1).replace('.', '/');
            return path.startsWith(prefix);
        }
        return pattern.equals(name) || pattern.replace('.', '/').equals(path);
    }

    // Reads "(" { "(" pattern schema ")" } ")" with any white space between the tokens.
    private static void parse(String spec, List patterns, List schemas)
        throws InvalidResolverPatternException
    {
        int n = spec.length();
        if (n < 2 || spec.charAt(0) != '(' || spec.charAt(n - 1) != ')')
            throw new InvalidResolverPatternException(spec + ": a resolver spec is a list of"
                                                      + " (pattern schema) terms in parentheses");
        int i = skipBlanks(spec, 1);
        while (i < n - 1)
        {
            if (spec.charAt(i) != '(')
                throw new InvalidResolverPatternException(spec + ": '(' expected at " + i);
            int close = spec.indexOf(')', i);
            if (close < 0 || close >= n - 1)
                throw new InvalidResolverPatternException(spec + ": ')' missing after " + i);
            String[] words = spec.substring(i + 1, close).trim().split("\\s+");
            if (words.length != 2 || words[0].length() == 0)
                throw new InvalidResolverPatternException(spec + ": the term \""
                                                          + spec.substring(i, close + 1)
                                                          + "\" is not (pattern schema)");
            patterns.add(words[0]);
            schemas.add(words[1]);
            i = skipBlanks(spec, close + 1);
        }
        if (patterns.isEmpty())
            throw new InvalidResolverPatternException(spec + ": no (pattern schema) term");
    }

    private static int skipBlanks(String s, int i)
    {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }
}
