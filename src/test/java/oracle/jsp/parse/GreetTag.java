/*
 * Simple tag that renders its optional body into a buffer and then writes the name and the body
 * together in brackets.
 */
package oracle.jsp.parse;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * For JspDocumentTest: a simple tag that prints [name body].
 */
public class GreetTag extends SimpleTagSupport
{
  private String name;

  public void setName(String name) { this.name = name; }

  public void doTag() throws JspException, IOException
  {
    StringWriter body = new StringWriter();
    // Without a body the tag prints just [name].
    if (getJspBody() != null)
      getJspBody().invoke(body);
    getJspContext().getOut().write("[" + name + body + "]");
  }
}
