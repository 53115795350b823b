/*
 * Supplies Korean text for the parser's error, warning and progress messages, as a list resource
 * bundle keyed by short identifiers. ResourceBundle.getBundle picks this class for a Korean locale
 * by its "_ko" suffix on the base name LocalStrings. Callers look up a key such as "bad_attr" and
 * get back a pattern string. Callers then fill the numbered {0}, {1} slots with values such as a
 * tag, attribute or file name. The table is built once as a static constant. getContents hands
 * that table to the ListResourceBundle machinery, which does all lookup, caching and fallback.
 */
package oracle.jsp.parse;

import java.util.ListResourceBundle;

/**
 * As a ListResourceBundle subclass, the only member it has to supply is getContents. Keys not
 * found in this table are looked up in the parent bundle that ResourceBundle.getBundle links in,
 * normally the less specific LocalStrings bundle. So a message added elsewhere but not translated
 * here still resolves through that parent, not as a missing resource. The key set has to match the
 * identifiers that callers pass, letter for letter and case for case. For example, both
 * "cannot_Specify_var_and_varReader" and "NoScope_For_NullVarVarReader" must be used exactly as
 * spelled.
 */
public class LocalStrings_ko extends ListResourceBundle
{
  /**
   * ListResourceBundle calls this when it first needs a key and copies each key/value pair into
   * its own lookup map. Each inner array must therefore be exactly a String key followed by its
   * value. A null key or value makes that loading step fail with a NullPointerException.
   */
  public Object[][] getContents()
  {
    // Hands back the shared static table itself, so every call, and every bundle instance of this
    // class, sees the same array object.
    return contents;
  }

  static final Object[][] contents = {
    { "empty_expr", "표현식은 비워 둘 수 없습니다." },
    { "no_attr", "누락된 속성: " + "{0}" },
    { "null_known_tag",
      "내부 오류: CreateTagParser가 foundKnownTag == null을 사용하여 호출됨. " +
      "태그 이름: " + "{0}" },
    { "no_inc_file_attr",
      "\"include\" 지시어는 적합한 \"file\" 속성을 가져야 합니다." },
    { "bad_bean_prop", "" + "{0}" + "은(는) " + "{1}" + "의 속성이 아닙니다." },
    { "bean_not_in_scope",
      "\"" + "{1}" + "\" 범위에서 Bean \"" + "{0}" + "\"을(를) " +
      "찾을 수 없습니다." },
    { "need_expr_for_prop",
      "속성 유형을 상수로 설정할 수 없습니다. 표현식을 " +
      "지정해야 합니다." },
    { "bad_text_in_plugin",
      "<jsp:plugin> 태그 본문에는 텍스트가 올 수 없습니다." },
    { "emit_ex", "발행 예외 사항" },
    { "bad_eof_in_tag",
      "코어 태그에서 예상치 않은 파일의 끝입니다." },
    { "not_found", "" + "{0}" + "을(를) 찾을 수 없습니다." },
    { "no_body",
      "" + "{0}" + " 태그는 본문이 있어야 하며 ''/>''로 종료될 수 없습니다." },
    { "no_direct_class",
      "내부 오류: 지시어를 생성하는 중 ClassNotFound 발생 - 클래스: " +
      "{0}" },
    { "seen_bean",
      "이미 존재하는 다음 Bean을 태그가 정의하려고 시도함: " +
      "{0}" },
    { "bad_prefix_posn",
      "" + "{0}" + " 접두어가 Taglib 지시어 앞에 사용되었습니다. " +
      "다른 접두어를 사용하거나 taglib 지시어를 " +
      "이 접두어에 대한 참조 위로 이동하십시오." },
    { "no_convert_to_type",
      "다음 상수를 속성 유형으로 변환할 수 없음: " + "{0}" },
    { "bad_get_prop",
      "속성을 가져오는 데 부적합한 유형: getproperty를 " +
      "사용하여 다중 값 속성을 가져올 수 없습니다." },
    { "no_quoted_val",
      "따옴표로 묶은 값이 필요하지만 이 문자가 수신됨: " },
    { "no_tag_parser",
      "내부 오류: 다음에 대한 태그 구문 분석기를 생성하는 " +
      "중 InstantiationException 발생: " + "{0}" },
    { "no_direct_create",
      "내부 오류: 다음에 대한 지시어 처리기를 생성하는 중 " +
      "InstantiationException 발생: " + "{0}" },
    { "encoding_mismatch",
      "부적합한 인코딩이 지정됨: " + "{0}" + "이(가) 필요하지만 " +
      "{1}" + "이(가) 수신되었습니다." },
    { "dup_encoding_in_file",
      "이 파일에 이미 페이지 인코딩 속성이 지정되어 있습니다." },
    { "bad_reg_tagh",
      "내부 오류: 등록된 태그 처리기는 JspParseTag 또는 해당 " +
      "하위 클래스 중 하나에서 상속되어야 함: " + "{0}" },
    { "bad_parse_call",
      "내부 오류: 비구문 분석 클래스인 JspParseText에 " +
      "대해 구문 분석이 호출되었습니다." },
    { "no_slash",
      "" + "{0}" + "은(는) ''>''가 아닌 ''/>'' 또는 ''%>''로 " +
      "종료되어야 합니다." },
    { "bad_tag",
      "" + "{0}" + "은(는) 지정된 네임스페이스에 등록된 태그가 " +
      "아닙니다." },
    { "page_tag_in_tagfile",
      "" + "{0}" + "은(는) 태그 파일에 부적합합니다." },
    { "tagfile_tag_in_jsppage",
      "" + "{0}" + "은(는) 태그 파일에만 적합합니다." },
    { "bad_jspattribute_jspbody",
      "" + "{0}" + "은(는) 표준 또는 사용자 정의 작업 " +
      "내에서만 표시될 수 있습니다." },
    { "bad_jspattribute_body",
      "" + "{0}" + "은(는) 본문 안에 적합하지 않습니다." },
    { "bad_jspattribute_requesttime",
      "" + "{0}" + " 이름을 사용하는 부적합한 <jsp:attribute>: " +
      "텍스트만 비요청 시간 속성 내에 나타날 수 있습니다." },
    { "bad_tag_after_jspbody_jspattribute",
      "<jsp:body> 또는 <jsp:attribute> 태그 다음에는 " +
      "" + "{0}" + "이(가) 허용되지 않습니다." },
    { "bad_tag_after_jspbody", "" + "{0}" + " 다음에는 공백만 " +
      "허용됩니다." },
    { "jspbody_jspattribute_not_allowed", "" + "{0}" +
      "은(는) 여기에 적합한 태그가 아닙니다." },
    { "dynamic_attributes_not_implemented", "다음 태그는 동적 " +
      "속성을 허용하지만 필수 인터페이스를 구현하지 않도록 " +
      "지정됨: " + "{0}"+"." },
    { "bad_attr", "부적합한 속성: " + "{0}" },
    { "bad_class_cast", "클래스를 로드하는 중 예상치 않은 " +
      "오류 발생: {0}. " +
      "JspParseTag.class.isInstance(obj)는 성공했지만 " +
      "tag = (JspParseTag) obj cast는 실패했습니다." },
    { "bad_direct_classcast",
      "다음 지시어 처리기를 로드하는 중 예상치 않은 오류 " +
      "발생: {0}. JspDirective.class.isInstance(obj)는 성공했지만 " +
      "(JspDirective) obj cast는 실패했습니다!" },
    { "bad_attr_value",
      "" + "{1}" + " 속성에 대해 부적합한 값 " + "{0}" },
    { "bad_tagh_load", "tagHandler " + "{0}" + "을(를) 로드하는 " +
      "중 예상치 않은 오류가 발생했습니다. " +
      "JspParseTag.class.isInstance(obj)는 성공했지만 " +
      "tag = (JspParseTag) obj cast는 실패했습니다." },
    { "error_hdr", "오류: " },
    { "no_type_class", "유형 또는 클래스를 지정해야 함" },
    { "bad_param_attr",
      "등록정보가 '*'일 경우 매개변수 속성을 " +
      "사용할 수 없음" },
    { "emit_end_error", "끝 " + "{0}" + ", " + "{1}" + " 발행 " +
      "중 오류 발생" },
    { "need_expr", "표현식이 필요함" },
    { "bad_buffer_val",
      "''buffer'' 속성에 대해 부적합한 값: " + "{0}" + ". " +
      "''none'' 또는 kb라는 접미어가 붙는 킬로바이트 " +
      "단위의 숫자 버퍼 크기(예: buffer=\"8kb\")가 필요합니다." },
    { "tag_in_tag",
      "" + "{0}" + "은(는) " + "{1}" + " 태그의 본문에 " +
      "허용되지 않습니다." },
    { "bad_type", "부적합한 유형: 문자열, 부울 또는 " +
      "숫자가 와야 합니다." },
    { "cannot_create_taglib",
      "다음에 대한 taglibray 정보를 생성할 수 없음: " + "{0}" },
    { "bad_bool_attr",
      "속성값은 true 또는 false여야 함: " + "{0}" + " = " +
      "{1}" },
    { "missing_body",
      "태그 본문이 와야 하며 태그는 '/>'로 종료될 수 없음" },
    { "cannot_register_taglib",
      "다음 전역 taglib 지시어를 등록할 수 없음: " + "{0}" },
    { "bad_direct_access",
      "내부 오류. 다음에 대한 지시어 처리기를 생성하는 중 " +
      "IllegalAccessException 발생: " + "{0}" },
    { "cannot_include",
      "다음 파일 포함 불가: " + "{0}" +
      ". JspResourceProvider를 사용할 수 없습니다." },
    { "no_bean_class",
      "" + "{1}" + " 클래스를 가진 태그에 의해 " +
      "정의된 " + "{0}" + " Bean에 대한 " +
      "클래스를 찾을 수 없음" },
    { "jar_tld_not_found",
      "jar 파일에서 META-INF/taglib.tld를 찾을 수 없음" },
    { "bad_attr_val_type", "다음 속성에 대해 부적합한 " +
      "값 유형: " + "{0}" },
    { "bad_attr_list", "다음 속성 목록에 오류 발생: " + "{0}" },
    { "not_bean", "다음은 정의된 Bean이 아님: " + "{0}" + "." },
    { "bad_tagp_access",
      "내부 오류: 다음에 대한 태그 구문 분석기를 생성하는 " +
      "중 IllegalAcessException 발생: " + "{0}" },
    { "true_flush",
      "Jsp 1.0은 비우기 속성에 대해서만 'true'를 " +
      "지원함" },
    { "bad_text_in_plugin_param",
      "플러그인 매개변수 본문에 텍스트가 올 수 없습니다." },
    { "undef_direct", "정의되지 않은 지시어: " + "{0}" },
    { "page_direct_in_tagfile",
      "" + "{0}" + " 지시어는 태그 파일에 사용할 수 없습니다." },
    { "tag_direct_in_jsppage",
      "" + "{0}" + " 지시어는 태그 파일에만 사용할 수 있습니다." },
    { "need_name_id",
      "지정된 \"name\" 속성이 없는 경우 상위 태그는 \"id\" " +
      "속성을 포함해야 합니다." },
    { "bad_attr_name",
      "\"" + "{0}" + "\"은(는) 적합한 속성 이름이 아닙니다." },
    { "only_tagfile",
      "TAGFILE 유형만 변환할 수 있습니다." },
    { "only_jsp_or_tagfile",
      "JSPPAGE 또는 TAGFILE 유형만 변환할 수 있습니다." },
    { "bad_aflush_val",
      "페이지 지시어 오류: \"buffer\"가 \"none\"으로 설정된 경우 " +
      "\"autoFlush\" 속성은 false일 수 없습니다." },
    { "bad_char",
      "부적합한 문자: " + "{1}" + "의 값에 " + "{0}" +
      "이(가) 있음" },
    { "no_attr_value",
      "다음 필수 속성에 대해 누락된 값: " + "{0}" },
    { "no_name", "\"name\" 속성이 누락되었습니다." },
    { "bad_prefix_val", "접두어에 대해 부적합한 값" },
    { "eof_in_Str",
      "행의 끝에 따옴표로 묶은 값은 올 수 없습니다." },
    { "invalid_tld_body_value",
      "TLD 파일 " + "{2}" + "의 " + "{1}" + " 태그에서 " +
      "body-content 값 " + "{0}" + "이(가) 부적합합니다." },
    { "invalid_bodycontent_value",
      "태그 파일의 body-content 값이 부적합함: " + "{0}" + "." },
    { "tagfile_dynamic_attrs_attribute_name",
      "태그 지시어의 dynamic-attribute 속성이 속성 지시어의 " +
      "name 속성과 같음: " + "{0}" },
    { "tagfile_dynamic_attrs_var_name",
      "태그 지시어의 dynamic-attribute 속성이 변수 지시어의 " +
      "name-given 또는 alias 속성과 같음: " + "{0}" },
    { "tagfile_var_namegiven_equals_attribute_name",
      "변수 지시어의 name-given 속성이 속성 지시어의 " +
      "name 속성과 같음: " + "{0}" },
    { "tagfile_namegiven_equals_alias",
      "변수 지시어의 name-given 속성이 다른 변수 지시어의 " +
      "alias 속성과 같음: " + "{0}" },
    { "error_line_hdr", "" + "{0}" + " 행 번호 " + "{1}" +
      ", " + "{2}" + " " },
    { "bad_value_attr",
      "속성이 '*'일 경우 \"value\" 속성을 사용할 수 없습니다." },
    { "bad_text_inside", "이 태그 내에 텍스트가 올 수 없음" },
    { "bad_direct", "다음 지시어에 대해 부적합한 값: " +
      "{0}" },
    { "empty_value",
      "다음 값을 비워 둘 수 없음: " + "{0}" + ". " +
      "적합한 Java 식별자를 지정해야 합니다." },
    { "bad_session_scope",
      "페이지 지시어의 \"session\" 속성이 false일 경우 세션 " +
      "범위를 사용할 수 없습니다."},
    { "need_attr", "" + "{0}" + " 속성을 지정해야 함" },
    { "both_class_bean",
      "클래스와 beanName 속성 모두를 지정할 수 없습니다." },
    { "empty_attr_expr",
      "다음 속성에 대한 표현식은 비워 둘 수 없음: " + "{0}" +
      " " },
    { "invalid_eval_value",
      "" + "{1}" + " 클래스로부터 부적합하게 평가된 값 " +
      "" + "{0}" + "이(가) 있습니다." },
    { "bad_direct_class",
      "내부 오류. 등록된 지시어 처리기는 JspDirective 또는 " +
      "다음 하위 클래스 중 하나에서 상속되어야 함: " + "{0}" },
    { "cannot_get_attr",
      "다음 태그에서 속성을 가져오는 중 오류 발생: " +
      "{0}" },
    { "invalid_attr_value",
      "" + "{1}" + " 클래스에 의해 확인된 " +
      "" + "{0}" + "에 부적합한 속성이 있습니다." },
    { "no_tag_end", "종료되지 않은 태그" },
    { "extra_etag",
      "대응하는 시작 태그 없이 종료 태그 " + "{0}" +
      "이(가) 발견되었습니다." },
    { "emit_error", "다음 발행 중 오류 발생: " + "{0}" + ", " + "{1}" },
    { "bad_lang", "부적합한 언어가 지정되었습니다. "+
      "\"java\"만 적합한 값입니다." },
    { "both_param_value_attr",
      "매개변수와 값 속성을 함께 사용할 수 없습니다." },
    { "missing_rtAngle", "'>'가 와야 함" },
    { "bad_eof", "예상치 않은 파일의 끝입니다." },
    { "no_includef",
      "다음 포함 파일을 찾을 수 없음: " + "{0}" },
    { "include_unresolved",
      "포함 파일을 웹 응용 프로그램 컨텍스트에서 " +
      "분석할 수 없음: " + "{0}" },
    { "bad_id", "다음 속성에 대해 부적합한 Java 식별자: " +
      "{0}" },
    { "no_direct",
      "내부 오류. 정의된 지시어 없이 a/v 지시어 쌍이 " +
      "사용되었습니다." },
    { "need_type",
      "beanName을 사용할 경우 유형을 지정해야 합니다." },
    { "no_tag_class",
      "내부 오류: " + "{0}" + "에 대한 태그 구문 분석기를 " +
      "생성하는 중 ClassNotFound 발생. 클래스: " + "{1}" },
    { "excluded_tag_class", "태그를 인스턴스화할 수 없음: " +
      "{0}" + "(클래스: " + "{1}" + "). 태그 클래스가 " +
      "사용 가능하고 클래스를 포함하는 태그 라이브러리가 " +
      "이 응용 프로그램에서 제외되지 않았는지 확인하십시오." },
    { "bad_term", "종료 태그 끝에 '>'가 와야 합니다." },
    { "no_end_tag", "필요한 종료 태그: " + "{0}" },
    { "no_direct_name",
      "부적합한 지시어: 지시어 이름을 지정해야 합니다." },
    { "seen_prefix",
      "" + "{0}" + " 접두어가 이전 taglib 지시어에 의해 " +
      "사용되었습니다." },
    { "same_attr",
      "다음 속성이 두 번 정의됨: " + "{0}" },
    { "same_attr_dif_val",
      "다음 속성이 서로 다른 값으로 두 번 정의됨: " +
      "{0}" },
    { "duplicate_attr",
      "다음 속성이 동일한 지시어에서 두 번 사용됨: " + "{0}" },
    { "validator_reports", "검증기 " + "{0}" + " 보고서:\n" },
    { "invalid_tag_id",
      "부적합한 태그 ID: " + "{0}" },
    { "cannot_Specify_var_and_varReader",
      "다음에서 Var 및 VarReader 모두를 지정할 수 없음: " },
    { "NoScope_For_NullVarVarReader",
      "다음의 var 및 varReader 속성이 널일 경우 범위를 " +
      "설정할 수 없음: " },
    { "tagfile_attrVar_nameexists",
      "다음 속성 또는 변수 이름이 존재함: " + "{0}" },
    { "tagfile_attr_name_not_exists",
      "" + "{0}" + " 속성이 존재하지 않습니다." },
    { "tagfile_attrVar_notrequired",
      "tagfile 변수 지시어에 사용하려면 " + "{0}" +
      " 속성이 필수 속성이어야 합니다." },
    { "invalid_jsp21_attrdirective_deferredValue",
      "TLD 버전이 2.1이 아닌 경우 이름이 \"" + "{0}" +
      "\"인 속성 지시어에 대한 \"deferredValue\" 속성이 " +
      "부적합합니다." },
    { "invalid_jsp21_attrdirective_deferredMethod",
        "TLD 버전이 2.1이 아닌 경우 이름이 \"" + "{0}" +
        "\"인 속성 지시어에 대한 \"deferredMethod\" 속성이 " +
        "부적합합니다." },
    { "invalid_jsp21_attrdirective_deferredValueType",
      "TLD 버전이 2.1이 아닌 경우 이름이 \"" + "{0}" +
      "\"인 속성 지시어에 대한 \"deferredValueType\" 속성이 " +
      "부적합합니다." },
    { "invalid_jsp21_attrdirective_methodSignature",
      "TLD 버전이 2.1이 아닌 경우 이름이 \"" + "{0}" +
      "\"인 속성 지시어에 대한 \"deferredMethodSignature\" 속성이 " +
      "부적합합니다." },
    { "deferredValueType_without_deferredValue",
      "다음 이름의 속성 지시어에 대해 deferredValue가 \"true\"로 설정되지 않은 " +
      "경우 DeferredValueType이 지정됨: \"" + "{0}" + "\"" },
    { "type_with_deferredSyntax",
      "deferredSyntax가 사용으로 설정된 경우 다음 이름의 속성 지시어에 대해 " +
      "\"type\" 속성을 지정하지 않아야 함: \"" + "{0}" + "\"" },
    { "deferredMethodSignature_without_deferredMethod",
      "다음 이름의 속성 지시어에 대해 deferredMethod가 true로 설정되지 않은 " +
      "경우 DeferredMethodSignature가 지정됨: \"" + "{0}" + "\"" },
    { "deferredValue_or_deferredMethod",
      "deferredMethod 또는 deferredValue 중 하나만 \"true\"로 지정할 수 있습니다. " +
      "다음 이름의 속성 지시어를 확인해야 함: \"" + "{0}" + "\"" },
    { "invalid_jsp21_tagdirective_deferredSyntaxAllowedAsLiteral",
        "TLD 버전이 2.1이 아닌 경우 태그 지시어 속성 deferredSyntaxAllowedInLiteral은 " +
        "허용되지 않음: " + "{0}" },
    { "fragment_with_typevalue",
      "fragment 속성에 대해 유형을 지정하지 않아야 합니다. fragment 속성이 지정된 " +
      "경우 고정 유형이 javax.servlet.jsp.tagext.JspFragment로 사용됩니다." },
    { "fragment_with_rtexprvalue",
      "fragment 속성에 대해 rtexprvalue를 지정하지 않아야 합니다. " },
    { "cannot_specify_both_name",
      "name-given과 name-from-속성을 모두 지정할 수 없습니다." },
    { "specify_alias_with_nameFromAttribute",
      "name-from-attribute을 사용한 경우에만 별칭을 지정할 수 있으면 그 반대도 가능합니다. " },
    { "specify_atleast_one_name",
      "name-given 또는 name-from-attribute를 지정해야 합니다." },
    { "fill_out_id_map",
      "소스: " + "{0}" + " 태그: " + "{1}" + " 행: " + "{2}" +
      " 열: " + "{3}" + " " },
    { "unknown", "알 수 없음" },
    { "line_num", "행 번호:" },
    { "col_num", "열 번호:" },
    { "non_text_not_allowed",
      "CDATA를 사용해 보십시오. 비텍스트 XML 하위 노드는 다음 범위에서 사용할 수 없습니다." +
      " " },
    { "bad_elignored_val",
      "부적합한 isELIgnored 값 \"" + "{0}" + "\"" },
    { "jsp_root_in_non_xml",
      "XML 스타일이 아닌 JSP 파일 " + "{0}" +
      "에서 <jsp:root> 태그가 발견되었습니다." + " " },
    { "jsp_root_in_non_xml_1",
      "XML 스타일이 아닌 JSP 파일에서 " + "{0}" + " 태그가 발견되었습니다." },
    { "mixed_el_no_prop",
      "property editor를 제외한 String, Object 및 Boxer 유형의 클래스에는 단일 EL " +
      "표현식만 지원됩니다." + " " },
    { "no_scripting", "여기에는 스크립트 요소가 허용되지 않습니다." + " " },
    { "simple_not_jsp", "SimpleTag " + "{0}" + "에는 body-content JSP가 없어야 합니다." },
    { "tld_in_jar","jar " + "{1}" + "의 TLD " + "{0}" + "을(를) 읽는 중" },
    { "tld_in_dir","TLD " + "{0}" + "을(를) 읽는 중" },
    { "duplicate_tags", "태그 이름 " + "{0}" + "은(는) 태그 라이브러리 기술자에서 이전 요소에 대해 사용됨: " + "{1}" },
    { "duplicate_functions", "함수 이름 " + "{0}" + "은(는) 태그 라이브러리 기술자에서 이전 함수에 대해 사용됨: " + "{1}" },
    { "duplicate_tagfile_defs", "태그 파일 이름 " + "{0}" + "은(는) 태그 라이브러리 기술자에서 이전 요소에 대해 사용됨: " + "{1}" },
    { "el_in_nonrtexpr", "컴파일 시간 속성 " + "{0}" + "에 지원되지 않는 표현식 언어입니다." },
    { "expr_in_nonrtexpr", "" + "{0}" + " 속성에는 런타임 표현식이 허용되지 않습니다." + " " },
    { "incomplete_el_expr", "중괄호의 쌍이 맞지 않거나 " + "{0}" + " 열 " + "{1}" + " 행에서 시작되는 EL 표현식이 불완전합니다." },
    { "jsp_root_invalid_attr", "<jsp:root> 요소의 " + "{0}" + " 속성이 부적합합니다." + " " },
    { "invalid_jsp_version", "부적합한 jsp 버전 번호: " + "{0}" + " " },
    { "doctype_attr_missing", "" + "{0}" + "이(가) 제공되었지만 " + "{1}" + "이(가) 누락되었습니다." },
    { "invalid_omit_decl_value", "" + "{0}" + "은(는) omit-xml-declaration 속성에 부적합한 값입니다." },
    { "xml_config_encoding_mismatch", "인코딩 불일치: XML prolog 이름과 URL 패턴이 이 파일과 일치하는 <page-encoding> 요소의 인코딩이 다릅니다." },
    { "xml_page_encoding_mismatch", "인코딩 불일치: XML prolog 이름과 페이지 지시어 pageEncoding 속성의 인코딩이 다릅니다." },
    { "config_page_encoding_mismatch", "인코딩 불일치: URL 패턴이 이 파일과 일치하는 <page-encoding> 요소와 페이지 지시어 pageEncoding 속성의 인코딩이 다릅니다." },
    { "BOM_config_encoding_mismatch", "인코딩 불일치: URL 패턴이 이 파일과 일치하는 <page-encoding> 요소가 파일의 byte-order 표시 인코딩 " + "{1}" + "과(와) 다른 " + "{0}" + " 인코딩 이름을 지정합니다." },
    { "BOM_page_encoding_mismatch", "인코딩 불일치: 페이지 지시어의 pageEncoding 속성이 파일의 byte-order 표시 인코딩 " + "{1}" + "과(와) 다른 " + "{0}" + " 인코딩 이름을 지정합니다." },
    { "slash_needed", "" + "{0}" + "은(는) \"/\"로 시작해야 합니다." },
    { "invalid_tld_namespace", "\"" + "{0}" + "\"은(는) 등록된 TLD 네임스페이스가 아닙니다." },
    { "invalid_taglib_loc", "부적합한 jsp taglib 위치: " + "{0}" + "이(가) 존재하지 않거나 디렉토리가 아닙니다." },
    { "invalid_tagfile_loc", "태그 파일 디렉토리 " + "{0}" + "이(가) 존재하지 않습니다." },
    { "invalid_func_signature", "" + "{0}" + " 함수에 부적합한 서명 " + "{1}" + "이(가) 있습니다. TLD 파일 " + "{2}" + "에서 괄호 쌍이 필요합니다." },
    { "tld_element_unsupported", "" + "{0}" + "은(는) 태그 라이브러리 버전 " + "{1}" + "에서 지원되지 않지만 TLD 파일 " + "{2}" + "에서 발견되었습니다." },
    { "invalid_tag_variable_scope", "\"" + "{0}" + "\"이(가) 적합한 태그 변수 범위가 아닙니다. 적합한 범위는 AT_BEGIN, NESTED 및 AT_END입니다." },
    { "propertyEditor_setup_failure", "" + "{0}" + " 속성에 대해 propertyEditor 클래스를 생성할 수 없음: " + "{1}" },
    { "no_convert_to_class", "" + "{2}" + " 속성에 대해 " + "{0}" + " 문자열을 " + "{1}" + " 클래스로 변환할 수 없음: " + "{3}" },
    { "file_not_found", "" + "{0}" + " 파일을 찾을 수 없습니다." },
    { "null_tagfilecompiler", "TagFileCompiler가 널이고 인스턴스가 초기화되지 않았습니다." },
    { "tagfile_not_found", "지정된 태그 파일 " + "{0}" + "을(를) 찾을 수 없습니다." },
    { "bad_tagdir", "부적합한 태그 디렉토리 값 \"" + "{0}" + "\"이(가) 지정되었습니다. 태그 디렉토리 값은 /WEB-INF/tags/로 시작해야 합니다." },
    { "nonexistent_tagdir", "태그 디렉토리 \"" + "{0}" + "\" 위치가 부적합합니다. 지정된 위치가 존재하지 않거나 디렉토리가 아닙니다." },
    { "bad_tagfileinfo", "내부 오류: " + "{0}" + "에 대한 태그 파일 정보 없음" },
    { "prefix_lookup_failure", "내부 오류: " + "{0}" + "에 대한 태그 라이브러리 정보를 찾을 수 없습니다." },
    { "illegal_request_time_value", "" + "{0}" + " 지시어에 대한 값(" + "{1}" + ")이 부적합합니다. Request time 속성값은 지시어에 허용되지 않습니다." },
    { "bad_tagfile_extension", "" + "{0}" + "에 대한 태그 파일 확장자가 부적합합니다. .tag 또는 .tagx 확장자만 태그 파일에 허용됩니다." },
    { "jsp_root_not_top", "jsp 네임스페이스의 루트 요소가 최상위 요소가 아닙니다. 페이지의 최상위로 루트 요소를 이동하거나 페이지에서 " + "{0}" + "을(를) 제거하십시오." },
    { "jsp_tag_not_allowed_here", "알 수 없는 태그에 대한 JSP 네임스페이스 접두어를 사용할 수 없습니다. " + "{0}" + "이(가) 알 수 없는 태그이거나 이 컨텍스트에서 jsp 태그가 허용되지 않습니다. 접두어를 변경하거나 태그를 태그 파일과 같은 적절한 위치로 이동하십시오. " },
    { "empty_tagfile", "태그 파일에 대한 값이 누락되었습니다. 적합한 태그 파일 경로를 지정하십시오." },
    { "func_bad_prefix_no_default_ns", "" + "{0}" + " 함수가 부적합한 접두어를 포함하거나 정의되지 않은 기본 네임스페이스를 사용합니다. 접두어를 수정하거나 jsp 문서에서 태그 라이브러리 네임스페이스를 정의하는 태그에 함수를 넣으십시오." },
    { "unknown_function", "" + "{0}" + " 함수가 " + "{1}" + "과(와) 연관된 태그 라이브러리에서 선언되지 않았습니다. 해당 태그 라이브러리 기술자에서 함수를 선언하거나 이 함수를 선언하는 태그 라이브러리와 연관된 접두어를 사용하십시오. " },
    { "both_uri_taglib_present", "taglib 지시어에 uri와 tagdir 속성을 둘 다 지정할 수 없습니다." },
    { "disallow_page_encoding_in_xml", "태그 파일 " + "{0}" + "에 pageEncoding 속성이 있습니다. pageEncoding 속성은 XML 구문의 태그 파일에서 사용될 수 없습니다." },
    { "tld_in_webinf_lib_or_classes", "태그 라이브러리 기술자 " + "{0}" + "이(가) 발견되었습니다. 태그 라이브러리 기술자는 tld 캐시 레벨이 \"standard\" 또는 \"off\"인 WEB-INF/lib 또는 WEB-INF/classes에서 허용되지 않습니다. tld를 이동하거나 jsp-cache-tlds를 \"on\"으로 설정하고 응용 프로그램을 재배치하십시오." },
    { "reserved_prefix_jsp", "예약된 접두어 " + "{0}" + "이(가) 발견되었습니다. \"jsp\"를 태그 라이브러리 접두어로 사용할 수 없습니다. 태그 라이브러리에 대해 다른 접두어를 사용하십시오.  " },
    { "duplicate_taglib_uri", "taglib-uri \"" + "{0}" + "\"에 대해 중복된 항목이 발견되었습니다. web.xml의 각 taglib-uri에 하나의 항목만 지정되어 있는지 확인하십시오." },
    { "empty_validator_class", "uri를 포함하는 taglib의 검증기 이름 클래스: " + "{0}" + "이(가) 비어 있습니다." },
    { "missing_validator_class", "validator-class " + "{0}" + "을(를) 로드할 수 없습니다." },
    { "creating_validator_class", "validator-class " + "{0}" + "을(를) 생성하는 중 오류가 발생했습니다." },
    { "extra_elem_implicitTld", "추가 요소 " + "{0}" + "이(가) " + "{1}" + "의 implicit.tld에서 발견되었습니다. 적합한 요소는 tld-version 및 short-name입니다." },
    { "jsp_version_implicitTld", "" + "{0}" + "의 implicit.tld에서 JSP 버전이 2.0보다 낮습니다." },
    { "missing_jsp_version", "" + "{0}" + " 요소에서 필수 jsp 버전 번호 속성이 누락되었습니다." },
    { "missing_tld_element", "" + "{1}" + " 파일에서 필수 tld 요소 " + "{0}" + "이(가) 누락되었습니다." },
    { "invalid_tld_element_value", "TLD 파일 " + "{2}" + "에서 " + "{1}" + " 요소에 대한 " + "{0}" + " 값이 부적합합니다." },
    { "invalid_tld_element", "TLD 파일 " + "{3}" + "의 " + "{1}" + " " + "{2}" + "에서 " + "{0}" + " 요소가 부적합함: " + "{4}" },
    { "tld_class_error", "TLD 파일 " + "{2}" + "의 " + "{1}" + "에서 " + "{0}" + "을(를) 인스턴스화할 수 없습니다." },
    { "tld_class_not_found", "TLD 파일 " + "{2}" + "의 " + "{1}" + "에서 " + "{0}" + " 클래스를 찾을 수 없습니다. " },
    { "invalid_tagfile_path_null", "제공된 경로 값이 널이거나 빈 문자열입니다." },
    { "invalid_tagfile_path_extension", "" + "{0}" + " 경로는 .tag 또는 .tagx로 끝나야 합니다." },
    { "invalid_tagfile_path_start", "" + "{0}" + " 경로는 /META-INF/tags 또는 /WEB-INF/tags로 시작해야 합니다." },
    { "invalid_taglib_use", "부적합한 태그 라이브러리를 사용하려고 시도했습니다. " },
    { "invalid_function_use", "부적합한 함수 사용 시도: " + "{0}" + " " },
    { "error_parsing_custom_tag", "태그의 구문을 분석하는 중 오류 발생:" },
    { "deferred_syntax_template_text", "템플리트 텍스트에서 지연된 구문 " + "{0}" + "이(가) 발견되었습니다. 리터럴로 의도한 경우 이스케이프하거나 지시어 deferredSyntaxAllowedAsLiteral을 설정하십시오." },
    { "InternalError", "" + "{0}" + " 중 예상치 않은 내부 오류가 발생했습니다." },
    { "text_only", "대체 태그 내에서 비정적 텍스트가 발견되었습니다." },
    { "self_ref_error_page", "\"" + "{0}" + "\" 페이지는 자신을 오류 페이지로 참조할 수 없습니다." },
    { "deferred_in_nondeferred_attr_val", "" + "{0}" + "에서 지연된 구문을 발견했지만 지연된 값을 허용하도록 속성이 선언되지 않았습니다." },
    { "mixing_el_types", "속성 값에서 지연된 값 구문 #{..} 및 요청 시간 EL 구문 ${..}을 발견했습니다. 둘 중 하나만 사용하십시오." },
    { "method_sig_bad_return", "메소드 서명 " + "{0}" + "이(가) 부적합합니다. 반환 유형을 결정할 수 없습니다." },
    { "method_sig_bad_parens", "메소드 서명 " + "{0}" + "이(가) 부적합합니다. 괄호가 누락되었거나 순서가 맞지 않습니다." },
    { "method_sig_bad_arg", "메소드 서명 " + "{0}" + "이(가) 부적합합니다. " + "{1}" + " 클래스를 로드할 수 없습니다. " },
    { "deferred_method_cannot_load", "메소드 서명 " + "{1}" + "에서 " + "{0}" + " 유형을 로드할 수 없습니다. " },
    { "deferred_method_cannot_convert", "" + "{1}" + " 속성에서 deferred method 설정을 위해 \"" + "{0}" + "\"을(를) 사용할 수 없습니다. 값을 반환 유형 " + "{2}" + "(으)로 변환할 수 없습니다. " },
    { "primitive_tag_file_attribute_type", "" + "{1}" + " 속성에 대한 " + "{0}" + " 유형이 부적합합니다. 원시 유형은 태그 파일 속성 유형으로 허용되지 않습니다." },
    { "duplicate_name_from_attribute", "두 변수 지시어가 동일한 name-from-attribute를 가집니다." },
    { "no_string_with_void_return", "void 서명과 연관된 deferred method가 있는 " + "{1}" + " 속성에 대해 문자열 리터럴 값 " + "{0}" + "이(가) 제공되었습니다." }
  };
}
