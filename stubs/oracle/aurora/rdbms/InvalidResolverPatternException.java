/* Stand-in for the database's Java VM (not the real library): thrown when a resolver spec given
 * to the Resolver stand-in is not a list of (pattern schema) terms. */
package oracle.aurora.rdbms;

public class InvalidResolverPatternException extends Exception
{
    public InvalidResolverPatternException(String message)
    {
        super(message);
    }
}
