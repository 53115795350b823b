package oracle.jsp.runtime.tree;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * A classic tag (javax.servlet.jsp.tagext.Tag): doStartTag, the body, doEndTag. The iteration
 * and body tag nodes add doAfterBody and buffered bodies; the life cycle is the one of BodyTag,
 * and a handler that is not an IterationTag or BodyTag simply skips those steps.
 */
public class OracleJspClassicTagNode extends OracleJspCustomTagNode
{
  public void execute(PageContext pc, JspTag parentTag) throws JspException, IOException
  {
    Tag tag = getHandler(pc);
    try {
      tag.setPageContext(pc);
      if (parentTag instanceof SimpleTag)
        tag.setParent(new TagAdapter((SimpleTag) parentTag));
      else
        tag.setParent((Tag) parentTag);
      setAttributes(tag, pc);
      run(tag, pc);
    }
    catch (Throwable t) {
      // a skipped page is no error for doCatch, as in the compiled page
      if (!(tag instanceof TryCatchFinally) || t instanceof SkipPageException)
        rethrow(t);
      try {
        ((TryCatchFinally) tag).doCatch(t);
      }
      catch (Throwable rethrown) {
        rethrow(rethrown);
      }
    }
    finally {
      if (tag instanceof TryCatchFinally)
        ((TryCatchFinally) tag).doFinally();
      releaseHandler(tag);
    }
  }

  private void run(Tag tag, PageContext pc) throws JspException, IOException
  {
    int start = tag.doStartTag();
    // as in the compiled page, a tag without a body gets none of the body steps
    if (start != Tag.SKIP_BODY && !children.isEmpty()) {
      boolean buffered = start == BodyTag.EVAL_BODY_BUFFERED && tag instanceof BodyTag;
      BodyContent body = buffered ? pc.pushBody() : null;
      try {
        if (buffered) {
          ((BodyTag) tag).setBodyContent(body);
          ((BodyTag) tag).doInitBody();
        }
        do {
          executeChildren(pc, tag);
        } while (tag instanceof IterationTag
                 && ((IterationTag) tag).doAfterBody() == IterationTag.EVAL_BODY_AGAIN);
      }
      finally {
        if (buffered)
          pc.popBody();
      }
    }
    if (tag.doEndTag() == Tag.SKIP_PAGE)
      throw new SkipPageException();
  }

  /** The handler for one use of the tag; shared tag nodes keep one. */
  protected Tag getHandler(PageContext pc) throws JspException
  {
    return (Tag) newHandler();
  }

  protected void releaseHandler(Tag tag)
  {
    tag.release();
  }

  private static void rethrow(Throwable t) throws JspException, IOException
  {
    if (t instanceof JspException)
      throw (JspException) t;
    if (t instanceof IOException)
      throw (IOException) t;
    if (t instanceof RuntimeException)
      throw (RuntimeException) t;
    if (t instanceof Error)
      throw (Error) t;
    throw new JspException(t);
  }
}
