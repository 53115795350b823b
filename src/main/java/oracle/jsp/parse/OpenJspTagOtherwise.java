/*
 * Emits an else block around the body, so it must directly follow the closing brace of an if-style
 * tag.
 */
package oracle.jsp.parse;

public class OpenJspTagOtherwise extends OpenJspTagHandler {


    public OpenJspTagOtherwise() {
	htmlTag = "otherwise";
	requiresBody = true;
    }


    public void emitStart(JspEmitState emit) {
	emit.iprintln("else {");
	emit.indent();
    }

    public void emitEnd(JspEmitState emit) {
	emit.undent();
	emit.iprintln("}");
    }
}
