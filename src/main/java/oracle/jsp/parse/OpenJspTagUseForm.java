/*
 * Declares a JML-typed variable named by id in the chosen scope and sets it from the request
 * parameter named by the param attribute. validateAttributeList defaults the scope to page and
 * fixes varType, which getDefinedObjects and emitStart read, so it must run first.
 */
package oracle.jsp.parse;

import java.util.ResourceBundle;

public class OpenJspTagUseForm extends OpenJspTagHandler {

    private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
    private static ResourceBundle msgs =
	ResourceBundle.getBundle(MSG_FILE);

    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[4];
    private OpenJspDefineItem itemList[];
    private String varType;

    public OpenJspTagUseForm() {
	htmlTag = "useForm";

	if (avList[0] == null) {
	    avList[0] = idDesc;
	    avList[1] = scopeDesc;
	    avList[2] = new OpenJspAVDesc( "type",
					   1, 
					   false,
					   false,
					   validJmlTypes);
	    avList[3] = new OpenJspAVDesc( "param", 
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
	    varType = JspUtils.getJmlClassFromType(type);
	    if (varType == null) {
		return(msgs.getString("need_str_bool_num"));
	    }
	} else {
	    // Without a type attribute the variable is a JmlString.
	    varType = "oracle.jsp.jml.JmlString";
	}

	return(null);
    }


    /**
     * Built once on the first call and then reused; it names the id variable with the class chosen
     * during validation and the scope.
     */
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
	// getQuotedValue supplies the parameter name as a string literal for getParameterValues.
	String name = getAV(3).getQuotedValue();
	String id = getAV(0).getStringValue();

	JspUtils.emitDeclaration( emit, id,
				  getAV(1).getStringValue(),
				  varType, varType, null, null);
	JspUtils.emitEndDeclaration(emit);

	emit.iprintln("{");
	emit.indent();

	emit.iprintln(
		"String[] __paramVals = request.getParameterValues( "
	      + name + ");");
	emit.iprintln("if (__paramVals != null) {");
	emit.indent();
	    // Only the first value of a repeated parameter is used; a missing parameter or an empty
	    // array leaves the declared variable untouched.
	    emit.iprintln("if (__paramVals.length > 0)");
	    emit.indent();
		emit.iprintln(id + ".setTypedValue( __paramVals[0]);");
	    emit.undent();
	emit.undent();
	emit.iprintln("}");
	emit.undent();
	emit.iprintln("}");
    }
}
