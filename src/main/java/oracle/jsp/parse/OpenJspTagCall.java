/*
 * Handles the bodiless call tag: its single method attribute is a Java expression, emitted with
 * leading whitespace trimmed as a statement ending in a semicolon, so method=" foo()" gives
 * "foo();".
 */
package oracle.jsp.parse;

public class OpenJspTagCall extends OpenJspTagHandler
{
  private   static final OpenJspAVDesc[]     avList =
    { new OpenJspAVDesc("method", 10, true)
    };

    public OpenJspTagCall()
    {
        htmlTag = "call";
    }

    public boolean allowsBody()
    {
        return false;
    }

    public OpenJspAVDesc[] getAVDescriptions()
    {
        return avList;
    }

    public void emitStart(JspEmitState state)
    {
        state.iprintln(JspUtils.trimBeginningWhite(getAV(0).getExpression()) + ";");
    }
}
