/*
 * Supplies Japanese text for the oracle.jsp LocalStrings message keys as a fixed table of key and
 * text pairs, which ListResourceBundle serves by key. The keys match those of the Korean,
 * Portuguese and Chinese tables.
 */
package oracle.jsp;

import java.util.ListResourceBundle;

/**
 * The _ja suffix is what lets ResourceBundle.getBundle pick this table for a Japanese locale.
 */
public class LocalStrings_ja extends ListResourceBundle
{
  /**
   * Returns the shared static table itself rather than a copy.
   */
  public Object[][] getContents()  { return contents; }
  /**
   * Each row is key then text, and {0} and {1} mark positional arguments. Some texts carry HTML
   * tags such as <br>. cannot_dispatch_page ends in ": " with no argument slot.
   */
  static final Object[][] contents =
  {
    { "cannot_reload_page", 
	"<br>次のJSPをリロードできません: {0} <br> リクエストを再送信してください。" },
    { "exception_hdr", "次の例外が発生しました:" },
    { "requestURI_hdr", "リクエストURI:" },
    { "cannot_dispatch_page", 
	"JspServletエラー: サーブレットは次のリクエストされたページにディスパッチできません: "},
    { "bad_encoding", 
	"無効なエンコーディングが指定されました: {0}が予期されましたが、{1}を受取りました。" },
    { "jspError_hdr", "次のJSPエラーが発生しました:" },
    { "file_not_found_exception", 
	"java.io.FileNotFoundException:<p>完全な例外メッセージを表示するには、init-param <code>debug_mode</code>を\"TRUE\"に設定してください。"},
    { "timeout_fatal", 
	"JspTimeoutThreadで致命的エラーが発生しました。" },
    { "bad_page_encoding", 
	"無効なエンコーディング{0}がページ{1}に指定されました。" },
    { "oraJspHdr", "OracleJSPエラー:" },
    { "error_invoking", 
	"{0}の起動中にエラーが発生しました" },
    { "null_servletpath", 
	"servletPath引数はnullにできません。" },
    { "zombie_page", 
	"破棄中のページからはJSPページ・インスタンスを取得できません。" },
    { "invalid_application", 
	"HttpApplicationオブジェクトを取得できません" },
    { "undefined_main_mode", 
	"未定義のmain_modeパラメータが指定されました:{0}" },
    { "undefined_generic_servlet_mode", 
	"未定義の汎用サーブレット・モード・パラメータが指定されました: {0}" },
    { "truncated_class", 
	"クラスが切り捨てられているかまたは破損しているため、ページをロードできません" },
	{ "invalid_jsr45_debug_value", "{0}はJSR45デバッグの有効な値ではありません。none、fileまたはclassを使用してください" },
        { "invalid_tags_reuse_webXml", "{0}はタグ再利用の有効な値ではありません。compiletime、compiletime_with_releaseまたはnoneを使用してください" },
    { "invalid_tags_reuse_orionWebXml", "{0}はタグ再利用の有効な値ではありません。compiletime、compiletime-with-releaseまたはnoneを使用してください" },
    { "set_debug_mode", 
	"完全な例外メッセージを表示するには、init-param debug_modeを\"true\"に設定してください。" }
  };
}
