/*
 * Handles the for tag, which needs a body and turns its id, from and to attributes into an
 * inclusive Java counting loop, reporting the loop variable as a defined int. emitStart opens the
 * loop and raises the indent, and emitEnd lowers it and closes the brace, so the two must wrap the
 * body as a pair.
 */
package oracle.jsp.parse;

public class OpenJspTagFor extends OpenJspTagHandler
{
    /**
     * Shared across instances and filled by the first constructor run; later instances skip the
     * fill because avList[0] is already set.
     */
    private   static final OpenJspAVDesc[]     avList = new OpenJspAVDesc[3];

    private   OpenJspDefineItem[] itemList;

    public OpenJspTagFor()
    {
        htmlTag      = "for";
        requiresBody = true;

        if (avList[0] == null)
            {
            avList[0] = idDesc;
            avList[1] = new OpenJspAVDesc("from", 7, true);
            avList[2] = new OpenJspAVDesc("to", 7, true);
            }
    }

    public OpenJspAVDesc[] getAVDescriptions()
    {
        return avList;
    }

    public OpenJspDefineItem[] getDefinedObjects()
    {
        if (itemList == null)
            {
            itemList = new OpenJspDefineItem[1];
            // Built once from the id attribute's value and cached for later calls.
            itemList[0] = new OpenJspDefineItem(getAV(0).getStringValue(), "int");
            }
        return itemList;
    }

    public void emitStart(JspEmitState state)
    {
        // The bounds are inclusive: id=i, from=1, to=3 emits "for (int i = (1); i <= (3); i++) {"
        // and runs i = 1, 2, 3. The to expression is evaluated again on every pass.
        state.iprintln("for (int " + getAV(0).getStringValue() + " = (" +
                       getAV(1).getExpression() + "); " +
                       getAV(0).getStringValue() + " <= (" +
                       getAV(2).getExpression() + "); " +
                       getAV(0).getStringValue() + "++) {");
        state.indent();
    }

    public void emitEnd(JspEmitState state)
    {
        state.undent();
        state.iprintln("}");
    }
}
