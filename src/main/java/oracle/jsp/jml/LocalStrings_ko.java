package oracle.jsp.jml;

import java.util.ListResourceBundle;

/**
 * <p>
 * This is the Korean language ResourceBundle for jml .</p>
 *
 */

public class LocalStrings_ko extends ListResourceBundle
{
  /** Korean message strings for jml. */
  static final  Object[][] contents =
  {
    {"bad_url", "JMl 변환: href에서 전체 URL 경로를 생성할 수 없습니다. 요청 경로: {0}, 응용 프로그램 경로: {1}"}
  };

  /**
   * The placeholders stay literal within the Korean text, and there are no quotes needing
   * doubling.
   */
  public Object[][] getContents()
  {
    return contents;
  }
}
