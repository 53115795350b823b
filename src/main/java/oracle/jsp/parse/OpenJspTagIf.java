/*
 * Wraps the tag body in a Java if statement whose test is the condition attribute's expression,
 * copied verbatim; emitStart opens the brace and indents, and emitEnd undents and closes it.
 */
package oracle.jsp.parse;

public class OpenJspTagIf extends OpenJspTagHandler {

    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[1];

    public OpenJspTagIf() {
	htmlTag = "if";
	requiresBody = true;

	if (avList[0] == null) {
	    avList[0] = new OpenJspAVDesc( "condition",
					   7, 
					   true);
	}
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }


    public void emitStart(JspEmitState emit) {
	emit.iprintln("if (" + getAV(0).getExpression() + ") {");
	emit.indent();
    }


    public void emitEnd(JspEmitState emit) {
	emit.undent();
	emit.iprintln("}");
    }
}
