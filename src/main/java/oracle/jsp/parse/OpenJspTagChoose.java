/*
 * Handles the choose tag, whose body holds only when and otherwise sub-tags, emitted as when
 * branches joined by else and then the otherwise body. During parsing, isTagValidInBody accepts
 * when tags and a single otherwise and records what it has seen. addTagToBody drops whitespace,
 * reports text and keeps everything else, and validateTagParse reports a choose with no when.
 * emitTagBody writes all when tags in body order, then the otherwise.
 */
package oracle.jsp.parse;

import java.util.ResourceBundle;

public class OpenJspTagChoose extends OpenJspTagHandler
{
    private static final String     MSG_FILE = "oracle.jsp.parse.LocalStrings";
    private static ResourceBundle   msgs = ResourceBundle.getBundle(MSG_FILE);

    /**
     * Sub-tag name and handler class name pairs; building this array also fills whenClass and
     * otherwiseClass.
     */
    private static final String[]  subTags =
        { ":when",
          (OpenJspTagChoose.whenClass == null ? OpenJspTagChoose.whenClass = classForName("oracle.jsp.parse.OpenJspTagWhen") : OpenJspTagChoose.whenClass).getName(),
          ":otherwise",
          (OpenJspTagChoose.otherwiseClass == null ? OpenJspTagChoose.otherwiseClass = classForName("oracle.jsp.parse.OpenJspTagOtherwise") : OpenJspTagChoose.otherwiseClass).getName(),
        };

    /**
     * Per-instance flags set by isTagValidInBody: gotOtherwise rejects a second otherwise, and
     * gotWhen is checked in validateTagParse.
     */
    private boolean gotWhen;
    private boolean gotOtherwise;

    public OpenJspTagChoose()
    {
        htmlTag      = "choose";
        requiresBody = true;
    }

    public String[] getSubTags()
    {
        return subTags;
    }

    public boolean isTagValidInBody(JspParseState state, String tagName,
                                    Class tagClass, JspParseTag tag)
    {
        if (tagClass.equals(otherwiseClass == null ? otherwiseClass = classForName("oracle.jsp.parse.OpenJspTagOtherwise") : otherwiseClass))
            {
            // A repeated otherwise is rejected; only the first one is accepted and flagged.
            if (gotOtherwise)
                {
                return false;
                }
            gotOtherwise = true;
            return true;
            }
        if (tagClass.equals(whenClass == null ? whenClass = classForName("oracle.jsp.parse.OpenJspTagWhen") : whenClass))
            {
            gotWhen = true;
            return true;
            }

        // Any tag class other than when or otherwise is not valid directly inside choose.
        return false;
    }

    /**
     * Class caches loaded on first need; textClass is filled the first time addTagToBody compares
     * against it.
     */
    static Class whenClass;
    static Class otherwiseClass;
    static Class textClass;

    public void addTagToBody(JspParseState state, JspParseTag tag)
      throws JspParseException
    {
      // Whitespace-only tags are dropped before the text check, so line breaks between when tags
      // are not reported as errors.
      if (JspUtils.isTagWhitespace(tag))
        return;

      // Text is not allowed directly inside a choose
      if (tag.getClass().equals(textClass == null ? textClass = classForName("oracle.jsp.parse.JspParseTagText") : textClass))
      {
        // The message key is bad_text_in_plugin. Whether throwParseException returns true or
        // false, the text tag is never added to body.
        if (state.throwParseException(new JspParseException(state, msgs.getString("bad_text_in_plugin"))))
          return;
      }
      else
      {
        body.addElement(tag);
      }
    }

    public void validateTagParse(JspParseState state) throws JspParseException
    {
        // A choose with no when is reported here, not while its children are being added.
        if (!gotWhen)
            {
            if (state.throwParseException(new JspParseException(state, msgs.getString("no_when_in_choose"))))
                return;
            }
    }

    public void emitTagBody(JspEmitState state) throws JspEmitException
    {
        // first gives the first when an empty indented prefix and each later when an "else "
        // prefix; for three whens the prefixes are "", "else ", "else ".
        boolean first = true;
        int max = body.size();

        for (int i = 0; i < max; i++)
            {
            JspParseTag tag = (JspParseTag) body.elementAt(i);
            if (tag instanceof OpenJspTagWhen)
                {
                OpenJspTagWhen whenTag = (OpenJspTagWhen) tag;

                if (!first)
                    state.iprint("else ");
                else
                    {
                    first = false;
                    state.iprint("");
                    }

                whenTag.emitTagStart(state);
                whenTag.emitTagBody(state);
                whenTag.emitTagEnd(state);
                }
            }

        // A second pass emits the otherwise after every when, wherever it sat in the body;
        // isTagValidInBody lets in at most one.
        for (int i = 0; i < max; i++)
            {
            JspParseTag tag = (JspParseTag) body.elementAt(i);
            if (tag instanceof OpenJspTagOtherwise)
                {
                OpenJspTagOtherwise otherTag = (OpenJspTagOtherwise) tag;
                otherTag.emitTagStart(state);
                otherTag.emitTagBody(state);
                otherTag.emitTagEnd(state);
                }
            }
    }

    /**
     * Loads a class by name; a missing class is rethrown as NoClassDefFoundError, so static
     * initializers need no checked-exception handling.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
