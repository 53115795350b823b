/* Stand-in for the platform layer's shared library (not the real library): the jar files that
 * make it up. */
package oracle.jrf.jboss;

import java.util.Collections;
import java.util.List;

public class Library
{
    private final List<String> paths;

    public Library(List<String> paths)
    {
        this.paths = Collections.unmodifiableList(paths);
    }

    /**
     * Absolute paths of the library's jar files.
     */
    public List<String> getPaths()
    {
        return paths;
    }
}
