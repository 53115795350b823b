/*
 * Emits an early return, wrapped in if (true) so that generated statements after it still compile.
 */
package oracle.jsp.parse;

public class OpenJspTagReturn extends OpenJspTagHandler {

    public OpenJspTagReturn() {
	htmlTag = "return";
    }


    public boolean allowsBody() {
	return false;
    }


    public void emitStart(JspEmitState emit) {
	emit.iprintln("if (true) return;");
    }
}
