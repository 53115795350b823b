/* Stand-in for the platform portability layer's exception for a server platform it does not
 * know (not the real library). */
package oracle.jrf;

public class UnknownPlatformException extends PortabilityLayerException
{
    public UnknownPlatformException(String message)
    {
        super(message);
    }
}
