/* Stand-in for the platform portability layer's base exception (not the real library). */
package oracle.jrf;

public class PortabilityLayerException extends Exception
{
    public PortabilityLayerException(String message)
    {
        super(message);
    }
}
