/*
 * Supplies Korean text for the same message keys as the other LocalStrings tables, held as key and
 * text pairs that ListResourceBundle looks up by key. A key missing here would fall back to a
 * parent bundle.
 */
package oracle.jsp;

import java.util.ListResourceBundle;

/**
 * The _ko suffix binds this table to Korean locales when ResourceBundle.getBundle resolves the
 * base name.
 */
public class LocalStrings_ko extends ListResourceBundle
{
  /**
   * Hands ListResourceBundle the static table directly, and it is read when the bundle first needs
   * its keys.
   */
  public Object[][] getContents()  { return contents; }
  /**
   * Argument indexes keep their meaning when word order changes. In bad_page_encoding the page {1}
   * comes before the encoding {0}, so the arguments ("X", "/a.jsp") read "/a.jsp 페이지에 대해 부적합한 X
   * 인코딩이 지정되었습니다."
   */
  static final Object[][] contents =
  {
    { "cannot_reload_page", 
	"<br>다음 JSP를 재로드할 수 없음: {0} <br> 요청을 다시 보내십시오." },
    { "exception_hdr", "다음 예외 사항 발생:" },
    { "requestURI_hdr", "요청 URI:" },
    { "cannot_dispatch_page", 
	"JspServlet 오류: 서블릿이 다음 요청된 페이지에 할당할 수 없음: "},
    { "bad_encoding", 
	"부적합한 인코딩이 지정됨: {0}이(가) 필요하지만 {1}이(가) 수신되었습니다." },
    { "jspError_hdr", "다음 JSP 오류 발생:" },
    { "file_not_found_exception", 
	"java.io.FileNotFoundException:<p>초기 매개변수 <code>debug_mode</code>를 \"true\"로 설정하여 전체 예외 사항 메시지를 확인하십시오."},
    { "timeout_fatal", 
	"JspTimeoutThread에서 치명적인 오류가 발생했습니다." },
    { "bad_page_encoding", 
	"{1} 페이지에 대해 부적합한 {0} 인코딩이 지정되었습니다." },
    { "oraJspHdr", "OracleJSP 오류:" },
    { "error_invoking", 
	"다음을 호출하는 중 오류 발생: {0}" },
    { "null_servletpath", 
	"servletPath 인수는 널일 수 없습니다." },
    { "zombie_page", 
	"삭제 중인 페이지에서 JSP 페이지 인스턴스를 가져올 수 없습니다." },
    { "invalid_application", 
	"HttpApplication 객체를 검색할 수 없습니다." },
    { "undefined_main_mode", 
	"정의되지 않은 main_mode 매개변수가 지정됨: {0}" },
    { "undefined_generic_servlet_mode", 
	"정의되지 않은 일반 서블릿 모드 매개변수가 지정됨: {0}" },
    { "truncated_class", 
	"잘렸거나 손상된 클래스로 인해 페이지를 로드할 수 없습니다." },
	{ "invalid_jsr45_debug_value", "{0}은(는) JSR45 디버그에 적합한 값이 아닙니다. none, file 또는 class를 사용하십시오. " },
    { "invalid_tags_reuse_webXml", "{0}은(는) 태그 재사용에 적합한 값이 아닙니다. compiletime, compiletime_with_release 또는 none을 사용하십시오. " },
    { "invalid_tags_reuse_orionWebXml", "{0}은(는) 태그 재사용에 적합한 값이 아닙니다. compiletime, compiletime-with-release 또는 none을 사용하십시오. " },
    { "set_debug_mode", 
	"초기 매개변수 debug_mode를 \"true\"로 설정하여 전체 예외 사항 메시지를 확인하십시오." }
  };
}
