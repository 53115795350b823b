/* Stand-in for the database's Java utility package (not the real library): finds a class as the
 * database would for a schema, through a class loader over the schema folders (see Schema and
 * OracleClassLoader). */
package oracle.aurora.rdbms;

public class DbmsJava
{
    private DbmsJava()
    {
    }

    /**
     * Loads and initializes the class className of the schema named schemaName, resolving with
     * "((* schema) (* PUBLIC))". Each call uses a new loader, so a class loaded into the schema
     * since the last call is seen.
     * @param schemaName the schema; null for the current schema
     * @throws ClassNotFoundException if the schema or the class does not exist
     */
    public static Class classForNameAndSchema(String className, String schemaName)
        throws ClassNotFoundException
    {
        try
        {
            Schema schema = (schemaName == null) ? Schema.currentSchema()
                                                 : Schema.lookup(schemaName);
            Resolver resolver = new Resolver("((* " + schema + ") (* PUBLIC))");
            ClassLoader loader = OracleClassLoader.get(resolver, schema, false, false, null);
            return Class.forName(className, true, loader);
        }
        catch (SchemaNotFoundException e)
        {
            throw new ClassNotFoundException(className + ": schema " + e.getMessage());
        }
        catch (InvalidResolverPatternException e)
        {
            throw new ClassNotFoundException(className + ": " + e.getMessage());
        }
    }
}
