/* Stand-in for the platform portability layer's entry point (not the real library): it answers
 * that no special server platform is present, so no platform-specific optimization is on. */
package oracle.jrf;

public class ServerPlatformSupportFactory
{
    private static final ServerPlatformSupportFactory INSTANCE = new ServerPlatformSupportFactory();

    private ServerPlatformSupportFactory()
    {
    }

    /**
     * The support object of the platform the code runs on.
     *
     * @throws PortabilityLayerException when the platform cannot be determined; this stand-in
     *         always determines the plain one
     */
    public static ServerPlatformSupportFactory getInstance() throws PortabilityLayerException
    {
        return INSTANCE;
    }

    /**
     * Always false: the plain platform has no Exalogic optimizations.
     */
    public boolean isExalogicOptimizationsEnabled()
    {
        return false;
    }
}
