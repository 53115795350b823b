/* Stand-in for the platform layer's application descriptor (not the real library): what
 * WEB-INF/jrf-jboss.xml declares, i.e. the shared libraries the application refers to. */
package oracle.jrf.jboss;

import java.util.Collections;
import java.util.List;

public class ApplicationDescriptor
{
    private final List<LibraryRef> libraryRefs;

    public ApplicationDescriptor(List<LibraryRef> libraryRefs)
    {
        this.libraryRefs = Collections.unmodifiableList(libraryRefs);
    }

    /**
     * The library references in document order.
     */
    public List<LibraryRef> getLibraryRefs()
    {
        return libraryRefs;
    }
}
