package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Traditional Chinese language ResourceBundle for jml.</p>
 *
 */
public class LocalStrings_zh_TW extends ListResourceBundle
{
    /** Traditional Chinese message strings for jml.  */
    static final  Object[][] contents =
    { 
      {"bad_url","JMl 轉換: 無法從 href 建構完整的 URL 路徑. 要求路徑: {0} App 路徑: {1}"}
    };
    
    /**
     * Traditional Chinese text. It keeps the same bad_url key and both placeholders.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
