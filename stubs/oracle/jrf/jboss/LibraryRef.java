/* Stand-in for the platform layer's reference to a shared library (not the real library): a
 * library-ref element of WEB-INF/jrf-jboss.xml. */
package oracle.jrf.jboss;

public class LibraryRef
{
    private final String name;
    private final String specificationVersion;
    private final String implementationVersion;

    public LibraryRef(String name, String specificationVersion, String implementationVersion)
    {
        this.name = name;
        this.specificationVersion = specificationVersion;
        this.implementationVersion = implementationVersion;
    }

    public String getName()
    {
        return name;
    }

    /** Null when the reference names no version. */
    public String getSpecificationVersion()
    {
        return specificationVersion;
    }

    public String toString()
    {
        return name + (specificationVersion == null ? "" : "#" + specificationVersion)
            + (implementationVersion == null ? "" : "@" + implementationVersion);
    }
}
