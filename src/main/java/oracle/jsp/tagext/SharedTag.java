package oracle.jsp.tagext;

import javax.servlet.jsp.tagext.Tag;

/**
 * A classic tag handler that keeps no state between uses, so a single instance may serve every
 * use of the tag. The translator treats a handler class that implements it (and none of
 * IterationTag, BodyTag or SimpleTag) as a shared tag.
 */
public interface SharedTag extends Tag
{
}
