/*
 * Assigns the value attribute to the target named by the name attribute, converting it to the
 * target's type. Quoted constants are checked during validation and converted again when emitted,
 * while unquoted values pass through as expressions.
 */
package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class OpenJspTagSet extends OpenJspTagHandler {


    private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
    private static ResourceBundle msgs =
	ResourceBundle.getBundle(MSG_FILE);

    private static final OpenJspAVDesc avList[] = {
	new OpenJspAVDesc("name", 9, true),
	new OpenJspAVDesc("value", 12, true)
    };


    public OpenJspTagSet() {
	htmlTag = "set";
    }


    public boolean allowsBody() {
	return false;
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }


    public String validateAttributeList( JspParseState pState, 
					 OpenJspAVInfo attrList[]	) {
	String value = attrList[1].getExpression();
	Class type = attrList[0].getValueType();
	    
	// A quoted constant cannot fill an array-typed target, and one that JspUtils cannot convert to
	// the target type is rejected with the type's name in the message.
	if (type.isArray() && JspUtils.valueIsQuoted(value)) {
	    return(msgs.getString("need_expr_for_prop"));
	} else if (JspUtils.valueIsQuoted(value)) {
	    Object val = JspUtils.convertConstant(value, type);
	    if (val == null) {
		return(	MessageFormat.format( msgs.getString("no_convert_to_type"),
						type.getName())		);
	    } 
	}
	return(null);
    }


    public void emitStart(JspEmitState emit) {
	String value = getAV(1).getExpression();
	Class type = getAV(0).getValueType();

	if (JspUtils.valueIsQuoted(value)) {
	    Object val = JspUtils.convertConstant(value, type);
	    if (val == null) {
		value = "ConversionError!!!";
	    } else {
		value = val.toString();
	    }
	}

	String expr = getAV(0).getExpression();

	// A name expression ending in "= " is an assignment and needs only a semicolon; any other is
	// an open call that also needs a closing parenthesis.
	if (expr.endsWith("= ")) {
	    emit.iprintln(expr + JspUtils.convertExpression(value, type) + ";");
	} else {
	    emit.iprintln(expr + JspUtils.convertExpression(value, type) + ");");
	}
    }
}
