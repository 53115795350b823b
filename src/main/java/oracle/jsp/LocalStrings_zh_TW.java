/*
 * Supplies Traditional Chinese message texts as key/value pairs, which ResourceBundle.getBundle
 * selects for the zh_TW locale under the base name oracle.jsp.LocalStrings.
 */
package oracle.jsp;

import java.util.ListResourceBundle;

public class LocalStrings_zh_TW extends ListResourceBundle
{
  /**
   * Returns the shared static array itself; ListResourceBundle reads its pairs to answer getString
   * lookups by key.
   */
  public Object[][] getContents() { return contents; }
  /**
   * Each row is {key, text}, and keys must match the lookup names exactly. {0} and {1} mark
   * substituted arguments, and some texts carry HTML tags such as br, p and code.
   */
  static final Object[][] contents = { 

{"cannot_reload_page",
 "<br>無法重新載入下列 JSP: {0} <br> 請重新傳送要求."},

{"exception_hdr",
 "發生下列異常狀況:"},

{"requestURI_hdr",
 "要求 URI:"},

{"cannot_dispatch_page",
 "JspServlet 錯誤: Servlet 無法分配至下列要求的頁面: "},

{"bad_encoding",
 "指定的編碼無效: 預期為 {0}, 但收到 {1}."},

{"jspError_hdr",
 "發生下列 JSP 錯誤:"},

{"file_not_found_exception",
 "java.io.FileNotFoundException:<p>將初始化參數 <code>debug_mode</code> 設成 \"true\", 即可查看完整的異常狀況訊息."},

{"timeout_fatal",
 "JspTimeoutThread 發生嚴重錯誤."},

{"bad_page_encoding",
 "為頁面 {1} 指定的編碼 {0} 無效."},

{"oraJspHdr",
 "OracleJSP 錯誤:"},

{"error_invoking",
 "呼叫下列項目時發生錯誤: {0}"},

{"null_servletpath",
 "servletPath 引數不能為空值."},

{"zombie_page",
 "無法從目前毀壞的頁面取得 JSP 頁面執行處理."},

{"invalid_application",
 "無法擷取「HttpApplication 物件」"},

{"undefined_main_mode",
 "指定了未定義的 main_mode 參數: {0}"},

{"undefined_generic_servlet_mode",
 "指定了未定義的一般 Servlet 模式參數: {0}"},

{"truncated_class",
 "類別被截斷或損毀, 因此無法載入頁面"},

{"invalid_jsr45_debug_value",
 "{0} 不是有效的 JSR45 除錯值.  請使用 none, file 或 class. "},

{"invalid_tags_reuse_webXml",
 "{0} 不是有效的標記重複使用值.  請使用 compiletime,  compiletime_with_release 或 none. "},

{"invalid_tags_reuse_orionWebXml",
 "{0} 不是有效的標記重複使用值.  請使用 compiletime,  compiletime-with-release 或 none. "},


{"set_debug_mode",
 "將初始化參數 debug_mode 設為 \"true\", 即可見到完整的異常狀況訊息."}
};
}
