package oracle.jsp.parse;

/**
 * Used to tell the translator which tags are defined here, and which
 * class performs the start and finish tag actions for that tag.
 */
public interface OpenJspTagLib {
    public Class[] getClassList();
    public String[] getClassNameList();
    public String[] getTagNames();
    public boolean registerAlternateSyntax();
}
