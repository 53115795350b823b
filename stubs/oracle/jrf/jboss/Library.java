/* Stand-in for the platform layer's shared library (not the real library): a name and the jar
 * files that make it up. */
package oracle.jrf.jboss;

import java.util.Collections;
import java.util.List;

public class Library
{
    private final String name;
    private final List<String> paths;

    public Library(String name, List<String> paths)
    {
        this.name = name;
        this.paths = Collections.unmodifiableList(paths);
    }

    public String getName()
    {
        return name;
    }

    /**
     * Absolute paths of the library's jar files.
     */
    public List<String> getPaths()
    {
        return paths;
    }
}
