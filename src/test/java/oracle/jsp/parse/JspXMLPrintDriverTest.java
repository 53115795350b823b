/*
 * Parses small documents with XMLUtil and prints their root element through JspXMLPrintDriver into
 * a byte buffer. The checks are that element-only content is indented two spaces per level, with
 * one child per line, while an element that holds text or CDATA is printed as parsed.
 */
package oracle.jsp.parse;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import oracle.xml.parser.v2.XMLElement;

/**
 * JspXMLPrintDriver prints an element of a document that XMLUtil parsed.
 */
public class JspXMLPrintDriverTest
{
  @Test
  public void indentsElementOnlyContentAndLeavesMixedContent() throws Exception
  {
    XMLElement root = (XMLElement) XMLUtil.getDocumentNoValidation(in(
      "<a>\n <b x=\"1&amp;\"><c/><d>text <e/> tail</d></b>\n <f/></a>")).getDocumentElement();
    // The newline-and-space text inside a in the source is replaced by the printer's own layout,
    // and &amp; in the attribute stays escaped.
    assertEquals("<a>\n  <b x=\"1&amp;\">\n    <c/>\n    <d>text <e/> tail</d>\n  </b>\n"
                 + "  <f/>\n</a>\n", print(root));

    // a CDATA section is text too: its siblings stay where they are
    root = (XMLElement) XMLUtil.getDocument(in("<r><s><![CDATA[x<y]]><q/></s></r>"), 0, null,
                                            null, false, false, true).getDocumentElement();
    assertEquals("<r>\n  <s><![CDATA[x<y]]><q/></s>\n</r>\n", print(root));
  }

  private static ByteArrayInputStream in(String s)
  {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  private static String print(XMLElement e) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JspXMLPrintDriver(out).printElement(e);
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
