/*
 * Korean message table for the ojspc command-line tool, mapping each key to Korean text for option
 * help, progress lines, warnings and errors. ResourceBundle.getBundle selects this class for a
 * Korean locale because its name is the shared base name plus the _ko suffix. ListResourceBundle
 * then calls getContents and builds its key lookup from the returned pairs the first time a key is
 * requested.
 */
package oracle.jsp.tools;

import java.util.ListResourceBundle;

/**
 * Bundle lookup finds this class only by its exact name in this package, so renaming or moving it
 * breaks that lookup. A key absent here is searched for in the less specific bundles of the locale
 * chain instead of failing at once.
 */
public class LocalStrings_ko extends ListResourceBundle
{
  /**
   * Returns the shared static array itself rather than a copy. The base class reads it once when
   * it builds its lookup, so callers should treat the array as read-only.
   */
  public Object[][] getContents() {
    return contents;
  }
  /**
   * Each row pairs a key with its text. A null key or value makes the base class throw
   * NullPointerException while building the lookup, and if a key repeats, the later row wins. A
   * {0} in a value marks where one argument goes: "no_file" with the argument Foo.jsp reads "다음
   * 파일을 찾을 수 없음: Foo.jsp". Keys here have to match those the tool requests and those in the other
   * locale tables.
   */
  static final Object[][] contents = {
    {"javac_msg",           "다음 Java 파일 컴파일 중: {0}"},

    {"extend",              "확장된 클래스"},
    {"file_io_err",         "{0} 파일에 I/O 오류 발생:"},
    {"readonly_file",       "오류: {0}에 대한 읽기 전용 권한 발견"},
    {"options",             "<옵션>포함 위치: "},
    {"no_file",             "다음 파일을 찾을 수 없음: {0}"},
    {"app_root_undefined",  "Jsp 파일을 절대 경로에 지정한 경우 appRoot를 지정해야 합니다."},

    {"batchmask",           "소스 코드로 처리될 소스 컨테이너 파일의 파일 이름 확장자입니다."},
    {"bad_option",          "오류: 알 수 없는 옵션: {0}"},
    {"dir_not_exist",       "오류: 해당 디렉토리 없음: {0}"},
    {"deleteSource",        "생성된 컨테이너에 있는 소스 코드 파일을 생략하십시오."},
    {"option_error",        "옵션 처리 중 오류 발생:"},

    {"output",              "입력 파일과 다른 경우, 생성된 컨테이너 파일의 이름입니다."},
    {"error",               "오류:"},
    {"file_msg",            "변환 중인 파일: {0} "},
    {"implement",           "구현된 인터페이스"},
    {"encoding",            "소스 파일의 암호화"},
    {"approot",             "포함 지시어의 응용 프로그램 관련 파일에 추가된 경로"},
    {"package",             "생성된 JSP 페이지의 패키지 이름"},

    {"parse_error",         "{0}에서 구문 분석 오류 발생:"},
    {"bad_approot_notexist", "부적합한 응용 프로그램 루트 {0}이(가) 존재하지 않습니다!"},
    {"classpath",           "Javac의 추가 클래스 경로"},
    {"version",             "Oracle JSP 버전 번호"},
    {"bad_approot_notdir",  "부적합한 응용 프로그램 루트 {0}은(는) 디렉토리가 아닙니다!"},

    {"verbose",             "상세 정보 출력을 사용으로 설정"},
    {"src_directory",       "Java 소스 파일을 생성할 위치"},

    {"context",             "등록된 서블릿에 대한 웹 도메인 컨텍스트"},
    {"hotload",             "JSP의 정적 텍스트를 Aurora vm으로 핫로드"},
    {"directory",           "생성된 바이너리 파일을 넣을 위치"},
    {"jsp_translate",       "{0} JSP 파일이 성공적으로 변환되었습니다."},
    {"help",                "사용 가능한 옵션을 보려면 \"ojspc -help\"를 입력하십시오."},

    {"nocompile",           "생성된 Java 소스 컴파일 안함"},
    {"debug",               "클래스 또는 별도의 파일에서 JSR-45 디버깅 정보 생성"},

    {"bad_opt_list",        "부적합하거나 불완전한 옵션 목록"},
    {"bad_file",            "부적합한 입력 파일 \"{0}\": 읽을 수 없거나 존재하지 않습니다!"},
    {"invalid_file",        "오류: \"{0}\"이(가) 부적합한 아카이브 파일이거나 web.xml의 JavaServer 페이지에 매핑되지 않은 파일입니다."},
    {"start_translation_batch", "{0} 파일에서 변환 시작 중..."},
    {"start_translation",   "{0}에서 변환 시작"},
    {"bad_compiler",        "오류: 부적합한 컴파일러 {0}이(가) 지정되었습니다."},
    {"reqTimeIntrospection",    "beans 및 객체에 대한 요청 시간 검토를 사용으로 설정"},
    {"reduceTagCode",    "사용자 정의 태그로 생성된 코드 크기 감소"},
    {"validateXML",    "web.xml, orion-web.xml과 같은 xml 파일 및 TLD를 검증합니다."},

    {"container_detected",      "아카이브가 감지됨. 이제 {0}의 콘텐츠 처리 중..."},
    {"making_sandbox",          "임시 영역 설정 중..."},
    {"removing_sandbox",        "임시 영역 제거 중..."},
    {"expanding_container",     "임시 영역에서 아카이브 확장 중..."},
    {"extracting_entry_from_container",     "{0} 확장 중..."},
    {"invalid_container_args",     "오류: 아카이브 파일을 처리할 때 -dir, -extend, -implement 또는 -srcDir을 사용할 수 없습니다."},
    {"creating_container",      "{0} 생성 중..."},
    {"adding_to_container",     "추가 중: {0}"},
    {"adding_to_nested_container",     "추가 중: {0}"},
    {"err_invoking",     "{0}을(를) 호출하는 중 오류 발생"},
    {"no_web.xml",      "경고: {0}에 web.xml이 없습니다."},
    {"not_pre24",      "경고: web.xml의 버전을 확인할 수 없습니다. 기본 버전은 2.4 또는 이후 버전으로 설정되어 있습니다."},
    {"err_web.xml",      "오류: web.xml 구문을 분석할 수 없습니다."},
    {"initClasspath_exception", "경고: {0}에서 클래스 경로를 수집할 수 없습니다."},
    {"file_overwritten",      "경고: {0} 파일이 확장되지 않습니다. 생성된 클래스 파일로 구성된 새 파일이 패키지화됩니다. "},
    {"err_application.xml",      "오류: application.xml 구문을 분석할 수 없습니다."},
    {"no_application.xml",      "경고: {0}에 application.xml이 없습니다."},
    {"extra_jsp_config",      "오류: web.xml에 여러 개의 jsp-config 요소가 있습니다."},
    {"err_init_parms",      "오류: web.xml의 jsp 구성에 대한 init-params 구문을 분석할 수 없습니다."},
    {"ignoreErrors",      "XML 기술자 파일에 오류가 발생한 경우를 제외하고, 오류가 발생한 경우에도 계속 처리됩니다."},
    {"invalid_classpath", "오류: {0}이(가) 적합한 클래스 경로가 아닙니다."},
    {"orion-application.xml_found", "정보: {0}에서 orion-application.xml을 찾았습니다."},
    {"err_orion-application.xml", "오류: orion-application.xml 구문을 분석할 수 없습니다."},
    {"reading_orionWeb.xml", "정보: {0}에서 orion-web.xml을 읽고 있습니다."},
    {"err_orionWeb.xml", "오류: {0}의 orion-web.xml 구문을 분석할 수 없습니다."},
    {"output_for_two_files", "오류: 두 개 이상의 입력 파일에 대해 출력 파일을 지정할 수 없습니다."}
  };
}
