/*
 * Prints an expression to out. The expression comes from the eval attribute or, when that
 * attribute is absent, from the trimmed text body, which validateTextBody stores as the eval
 * value.
 */
package oracle.jsp.parse;

public class OpenJspTagPrint extends OpenJspTagHandler {


    static private final OpenJspAVDesc avList[] = {
	new OpenJspAVDesc("eval", 7, false)
    };


    public OpenJspTagPrint() {
	htmlTag = "print";
	bodyIsText = true;
    }


    public boolean allowsBody() {
	if (getAV(0).valueExists()) {
	    return false;
	} else {
	    return true;
	}
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }


    public void validateTextBody(JspParseState pState, String bodyText)
	throws JspParseException {
	getAV(0).setValue(pState, bodyText.trim());
    }


    public void emitStart(JspEmitState emit) {
	emit.iprintln("out.print( " + getAV(0).getExpression() + ");");
    }
}
