/*
 * Turns a lock tag into a synchronized block on the bean variable named by the name attribute, so
 * the body runs while holding that object's monitor; emitEnd closes the block.
 */
package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class OpenJspTagLock extends OpenJspTagHandler {

    private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
    private static ResourceBundle msgs =
	ResourceBundle.getBundle(MSG_FILE);

    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[1];

    public OpenJspTagLock() {
	htmlTag = "lock";
	requiresBody = true;
	if (avList[0] == null) {
	    avList[0] = new OpenJspAVDesc("name",
					  4, 
					  true);
	}
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }

    // Defer checking bean type until runtime
    public String validateAttributeList( JspParseState pState, 
					 OpenJspAVInfo attrList[]	) {
	// The name must already be a bean known to the parse state; otherwise the bad_name message,
	// formatted with that name, is returned as the error.
	if (!pState.beans.beanExists(attrList[0].getStringValue())) {
	    return(	MessageFormat.format( msgs.getString("bad_name"),
					      attrList[0].getStringValue())	);
	} 
	return(null);
    }


    public void emitStart(JspEmitState emit) {
	emit.iprintln("synchronized (" + getAV(0).getStringValue() + ") {");
	emit.indent();
    }


    public void emitEnd(JspEmitState emit) {
	emit.undent();
	emit.iprintln("}");
    }
}
