package oracle.jsp.parse;

import java.io.BufferedReader;

import org.w3c.dom.Element;

/**
 * The root of a tag file read for its directives only (tag, attribute, variable, taglib,
 * include): enough to learn the TagInfo of the tag without translating its body.
 */
public class TagFileParseDirectives extends JspParseTagFile
{
  public TagFileParseDirectives(BufferedReader in, String encoding)
  {
    super(in, encoding);
  }

  public TagFileParseDirectives(JspParseState st, Element docElem, String fileName)
  {
    super(st, docElem, fileName);
  }

  public void parse(JspParseState st) throws JspParseException
  {
    parse(st, true);
  }
}
