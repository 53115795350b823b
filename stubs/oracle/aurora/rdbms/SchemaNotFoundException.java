/* Stand-in for the database's Java VM (not the real library): thrown when a schema named to the
 * schema stand-in has no folder under the schema root. */
package oracle.aurora.rdbms;

public class SchemaNotFoundException extends Exception
{
    public SchemaNotFoundException(String message)
    {
        super(message);
    }
}
