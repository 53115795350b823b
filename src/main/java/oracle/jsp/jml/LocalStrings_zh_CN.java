package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Chinese language ResourceBundle for jml.</p>
 *
 */
public class LocalStrings_zh_CN extends ListResourceBundle
{
    /** Chinese message strings for jml.  */
    static final  Object[][] contents =
    { 
      {"bad_url","JMl 变换: 无法从 href 构造一个完整的 URL 路径。请求路径: {0} 应用程序路径: {1}"}
    };
    
    /**
     * Simplified Chinese text; {0} and {1} must remain as literal placeholders.
     */
    public Object[][] getContents()
    {
        return contents;
    }
}
