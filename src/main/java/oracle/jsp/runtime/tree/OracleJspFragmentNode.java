package oracle.jsp.runtime.tree;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.JspTag;

/**
 * The body of a fragment attribute (or of a simple tag): its children, run each time the
 * fragment is invoked.
 */
public class OracleJspFragmentNode extends OracleJspNode
{
  /** The fragment object a tag handler gets for this node in one request. */
  public JspFragment toFragment(final PageContext pc, final JspTag parentTag)
  {
    return new JspFragment() {
      public JspContext getJspContext()
      {
        return pc;
      }

      public void invoke(Writer out) throws JspException, IOException
      {
        if (out != null)
          pc.pushBody(out);
        try {
          executeChildren(pc, parentTag);
        }
        finally {
          if (out != null)
            pc.popBody();
        }
      }
    };
  }
}
