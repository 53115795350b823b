package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Japanese language ResourceBundle for jml.</p>
 *
 */
public class LocalStrings_ja extends ListResourceBundle
{
    /** Japanese message strings for jml. */
    static final  Object[][] contents =
    { 
      {"bad_url", "JMl変換: hrefから完全なURLパスを構成できません。要求パス: {0}、アプリケーション・パス: {1}"}
    };
    
    /**
     * The {0} and {1} placeholders must survive translation unchanged for formatting to work.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
