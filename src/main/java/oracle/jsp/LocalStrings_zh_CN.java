/*
 * Supplies Simplified Chinese text for the oracle.jsp message keys, as key and text pairs that
 * ListResourceBundle serves by key, with the same keys as the other locale tables.
 */
package oracle.jsp;

import java.util.ListResourceBundle;

/**
 * The _zh_CN suffix ties this table to Chinese as used in China when ResourceBundle.getBundle
 * resolves the base name.
 */
public class LocalStrings_zh_CN extends ListResourceBundle
{
  /**
   * Returns the shared static table rather than a copy.
   */
  public Object[][] getContents()  { return contents; }
  /**
   * Placeholders are positional, so bad_page_encoding can put the page {1} before the encoding
   * {0}. With ("X", "/a.jsp") it reads "为页 /a.jsp 指定的编码 X 无效。"
   */
  static final Object[][] contents =
  {
    { "cannot_reload_page", 
	"<br>无法重新加载以下 JSP: {0} <br> 请重新发送请求。" },
    { "exception_hdr", "出现以下异常错误:" },
    { "requestURI_hdr", "请求 URI:" },
    { "cannot_dispatch_page", 
	"JspServlet 错误: Servlet 无法分派给请求的以下页: "},
    { "bad_encoding", 
	"指定的编码无效: 应为 {0}, 但接收到的是 {1}。" },
    { "jspError_hdr", "出现以下 JSP 错误:" },
    { "file_not_found_exception", 
	"java.io.FileNotFoundException:<p>将 init-param <code>debug_mode</code> 设置为 \"真\" 以查看完整的异常错误消息。"},
    { "timeout_fatal", 
	"JspTimeoutThread 中出现致命错误。" },
    { "bad_page_encoding", 
	"为页 {1} 指定的编码 {0} 无效。" },
    { "oraJspHdr", "OracleJSP 错误:" },
    { "error_invoking", 
	"调用以下对象时出错: {0}" },
    { "null_servletpath", 
	"servletPath 参数不能为空值。" },
    { "zombie_page", 
	"无法从正在破坏的页获取 JSP 页实例。" },
    { "invalid_application", 
	"无法检索 HttpApplication 对象" },
    { "undefined_main_mode", 
	"指定了未定义的 main_mode 参数: {0}" },
    { "undefined_generic_servlet_mode", 
	"指定了未定义的一般 servlet 模式参数: {0}" },
    { "truncated_class", 
	"由于类被截断或损坏, 无法加载页" },
	{ "invalid_jsr45_debug_value", "{0} 对于 JSR45 调试不是有效的值。请使用 none, file 或 class " },
    { "invalid_tags_reuse_webXml", "{0} 对于标记重用不是有效的值。请使用 compiletime, compiletime_with_release 或 none " },
    { "invalid_tags_reuse_orionWebXml", "{0} 对于标记重用不是有效的值。请使用 compiletime, compiletime-with-release 或 none " },
    { "set_debug_mode", 
	"将 init-param debug_mode 设置为 \"真\" 以查看完整的异常错误消息。" }
  };
}
