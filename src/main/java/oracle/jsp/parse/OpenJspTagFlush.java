/*
 * Handles the bodiless flush tag, emitting the single statement out.flush(); into the generated
 * code.
 */
package oracle.jsp.parse;

public class OpenJspTagFlush extends OpenJspTagHandler
{
    public OpenJspTagFlush()
    {
        htmlTag = "flush";
    }

    public boolean allowsBody()
    {
        return false;
    }

    public void emitStart(JspEmitState state)
    {
        state.iprintln("out.flush();");
    }
}
