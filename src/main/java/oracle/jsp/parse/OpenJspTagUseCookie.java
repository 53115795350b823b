/*
 * Declares a JML-typed variable named by id in the chosen scope and fills it from the first
 * request cookie whose name matches the cookie attribute, ignoring case. validateAttributeList
 * defaults the scope to page and picks the variable's class, which both getDefinedObjects and
 * emitStart read, so it must run first. When the request has no cookies or none match, the
 * declared variable keeps the value emitDeclaration gave it.
 */
package oracle.jsp.parse;

import java.util.ResourceBundle;

public class OpenJspTagUseCookie extends OpenJspTagHandler {

    private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
    private static ResourceBundle msgs =
	ResourceBundle.getBundle(MSG_FILE);

    /**
     * Shared and filled by the first constructor; the slots hold id, scope, type and cookie.
     */
    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[4];
    private OpenJspDefineItem itemList[];
    private String varType;

    public OpenJspTagUseCookie() {
	htmlTag = "useCookie";

	if (avList[0] == null) {
	    avList[0] = idDesc;
	    avList[1] = scopeDesc;
	    avList[2] = new OpenJspAVDesc( "type",
					   1, 
					   false,
					   false,
					   validJmlTypes);
	    avList[3] = new OpenJspAVDesc( "cookie", 
					   4, 
					   true			);
	}
    }


    public boolean allowsBody() {
	return false;
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }


    public String validateAttributeList( JspParseState pState, 
					 OpenJspAVInfo attrList[]	) {
	if (!attrList[1].valueExists()) {
	    attrList[1].setStringValue("page");
	}

	if (attrList[2].valueExists()) {
	    String type = attrList[2].getStringValue();
	    // The type attribute is mapped to a JML class name; a null result returns the
	    // need_str_bool_num message as the error.
	    varType = JspUtils.getJmlClassFromType(type);
	    if (varType == null) {
		return(msgs.getString("need_str_bool_num"));
	    }
	} else {
	    varType = "oracle.jsp.jml.JmlString";
	}
	return(null);
    }


    public OpenJspDefineItem[] getDefinedObjects() {
	if (itemList == null) {
	    itemList = new OpenJspDefineItem[1];
	    itemList[0] =
		new OpenJspDefineItem(getAV(0).getStringValue(), varType);
	    itemList[0].setScope(getAV(1).getStringValue());
	}
	return itemList;
    }


    public void emitStart(JspEmitState emit) {
	String value = null;
	// The cookie name arrives already quoted, so it goes straight into the equalsIgnoreCase call
	// as a string literal.
	String name = getAV(3).getQuotedValue();
	String id = getAV(0).getStringValue();

	JspUtils.emitDeclaration( emit, id,
				  getAV(1).getStringValue(),
				  varType, varType, null, null);
	JspUtils.emitEndDeclaration(emit);

	emit.iprintln("{");
	emit.indent();

	emit.iprintln("Cookie[] __cookies = request.getCookies();");
	emit.iprintln("if (__cookies != null) {");
	emit.indent();
	    emit.iprintln("int __cookieNum;");
	    emit.iprintln("for (__cookieNum = 0; __cookieNum < __cookies.length; __cookieNum++) {");
	    emit.indent();
		emit.iprintln("if (__cookies[__cookieNum].getName().equalsIgnoreCase( " + name + ")) {");
		emit.indent();
		    emit.iprintln(id + ".setTypedValue( __cookies[__cookieNum].getValue());");
		    emit.iprintln("break;");
		emit.undent();
		emit.iprintln("}");
	    emit.undent();
	    emit.iprintln("}");
	emit.undent();
	emit.iprintln("}");
	emit.undent();
	emit.iprintln("}");
    }
}
