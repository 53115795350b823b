/*
 * Turns a foreach tag into a Java loop over the array, Enumeration or Vector given by the in
 * attribute, declaring the id name as the per-element variable. validateAttributeList records a
 * default element type from the in value's class. getDefinedObjects then settles enumType from the
 * type attribute or that default, and emitStart writes enumType into the loop, so the calls must
 * run in that order. emitStart opens a block and a loop, and emitEnd closes both.
 */
package oracle.jsp.parse;

import java.util.ResourceBundle;

public class OpenJspTagForeach extends OpenJspTagHandler {

    private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
    private static ResourceBundle msgs =
	ResourceBundle.getBundle(MSG_FILE);

    /**
     * Shared by all instances and filled by the first constructor; slots 0 to 3 hold id, in, type
     * and limit, which are read below through getAV.
     */
    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[4];
    private OpenJspDefineItem itemList[];
    private String enumType;		    // element type of the generated loop variable
    private String determinedType;	    // set during parsing

    public OpenJspTagForeach() {
	htmlTag = "foreach";

	determinedType = "java.lang.Object";	// default

	if (avList[0] == null) {
	    avList[0] = idDesc;
	    avList[1] = new OpenJspAVDesc("in", 8, true);
	    avList[2] = new OpenJspAVDesc("type", 5, false);
	    avList[3] = new OpenJspAVDesc("limit", 7, false);
	}
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }

    public String validateAttributeList( JspParseState pState, 
					 OpenJspAVInfo attrList[]	) {
	// The in value's declared class picks the element type: String[] gives java.lang.String, while
	// Object, Enumeration and Vector give java.lang.Object. Any other class returns the
	// no_array_in_foreach message as the error.
	Class av1Type = attrList[1].getValueType();

	if (av1Type.isArray()) {
	    determinedType = av1Type.getComponentType().getName();
	} else if (av1Type == Object.class || (enumerationClass == null ?
			enumerationClass = classForName("java.util.Enumeration") :
			enumerationClass).isAssignableFrom(av1Type)){
	    determinedType = "java.lang.Object";
	}else if((vectorClass == null ?
			   vectorClass = classForName("java.util.Vector") :
			   vectorClass).isAssignableFrom(av1Type)){
	    determinedType = "java.lang.Object";	    
	} else{ 
		return msgs.getString("no_array_in_foreach");
	}
	return(null);
    }

    /**
     * An explicit type attribute overrides the validated default, and for Enumeration and Vector
     * it also becomes the element cast.
     */
    private void determineEnumType() {
	if (getAV(2).valueExists()) {
	    enumType = getAV(2).getStringValue();
	} else {
	    enumType = determinedType;
	} 
    }

    public OpenJspDefineItem[] getDefinedObjects() {
	// Built once and cached, so later calls return the same variable name and type.
	if (itemList == null) {
	    itemList = new OpenJspDefineItem[1];
	    determineEnumType();
	    itemList[0] =
		new OpenJspDefineItem(getAV(0).getStringValue(), enumType);
	}
	return itemList;
    }


    public void emitStart(JspEmitState emit) {
	String getEnum = getAV(1).getExpression();
	String variable = getAV(0).getStringValue();
	// For id item these are __itemElement, __itemLimit and __itemArray, kept apart from the page's
	// own variable.
	String loopVar = "__" + variable + "Element";
	String limitVar = "__" + variable + "Limit";
	String arrayVar = "__" + variable + "Array";
	Class inType = getAV(1).getValueType();

	emit.iprintln("{");
	emit.indent();

	boolean hasLimit = getAV(3).valueExists();

	if (hasLimit) {
	    // Even array's require a limit
	    emit.iprintln("int " + limitVar + " = 0;");
	}

	// A null array counts as length 0, so the body never runs; with a limit, iteration also stops
	// once the counter reaches the limit expression.
	if (inType.isArray()) {
	    emit.iprintln(enumType + "[] " + arrayVar + " = " + getEnum + ";");

	    if (hasLimit) {
		emit.iprintln("for (int " + loopVar + " = 0; ("
						+ loopVar + " < ("
						+ arrayVar 
						+ " == null ? 0 : "
						+ arrayVar + ".length)) && ("
						+ limitVar + " < "
						+ getAV(3).getExpression() + "); "
						+ loopVar + "++, "
						+ limitVar + "++) {");
	    } else {
		emit.iprintln("for (int " + loopVar + " = 0; " + loopVar
						+ " < ("
						+ arrayVar
						+ " == null ? 0 : "
						+ arrayVar + ".length); " + loopVar
						+ "++) {");
	    }

	    emit.indent();
	    emit.iprintln( enumType
			 + " " + variable + " = " + arrayVar + "[" + loopVar + "];");
	} else if (inType == Object.class || (
			 enumerationClass == null ?
			 enumerationClass = 
			 classForName("java.util.Enumeration") :
			 enumerationClass).isAssignableFrom(inType)){
	    // The Enumeration is the loop variable and nextElement in the body advances it, so the
	    // header's only update step is the limit counter.
	    if (hasLimit) {
		emit.iprintln("for (java.util.Enumeration " + loopVar + " = "
						+ getEnum + "; "
						+ "(" + loopVar + " == null ? false : "
						+ loopVar + ".hasMoreElements()) && ("
						+ limitVar + " < "
						+ getAV(3).getExpression() + "); "
						+ limitVar + "++) {");
	    } else {
		emit.iprintln("for (java.util.Enumeration " + loopVar + " = "
						+ getEnum + "; "
						+ "(" + loopVar + " == null ? false : "
						+ loopVar + ".hasMoreElements()); ) {");
	    }
	    emit.indent();
	    emit.iprintln( enumType
			 + " " + variable + " = " + "(" + enumType + ") "
			 + loopVar + ".nextElement();");
	}
	else if((
              					vectorClass==null?
			      vectorClass=
			      classForName("java.util.Vector")
			      :vectorClass).isAssignableFrom(inType)){
	    // The in expression is evaluated once into this local; elements are then read by index and
	    // cast to enumType.
	    String vecName="__" + variable + "Vector";
	    emit.iprintln("java.util.Vector "
					+vecName
					+" = "
					+getEnum
					+";");
	    if(hasLimit){
		emit.iprintln("for (int "+loopVar+" = 0; "
						+"("+loopVar+" < "
						+"("+vecName+" == null ? 0 : "
						+vecName+".size())) && ("
						+limitVar+" < "
						+getAV(3).getExpression()
						+"); "
						+loopVar+"++, "
						+limitVar+"++) {");
	    }else{
		emit.iprintln("for (int "+loopVar+" = 0; "
						+""+loopVar+" < "
						+"("+vecName+" == null ? 0 : "
						+""+vecName+".size()); "
						+loopVar+"++) {");								    
	    }
	    emit.indent();
	    emit.iprintln( enumType
			   + " " + variable + " = " + "(" + enumType + ") "+vecName
			   +".elementAt( "
			   +loopVar
			   +");");
	}
    }


    public void emitEnd(JspEmitState emit) {
	emit.undent();
	emit.iprintln("}");
	emit.undent();
	emit.iprintln("}");
    }

    private static Class enumerationClass;
    private static Class vectorClass;

    /**
     * Caches Enumeration and Vector in the static fields above on first use; a missing class
     * surfaces as NoClassDefFoundError.
     */
    static Class classForName(String className) {
	try{
	    return Class.forName(className);
	}catch(ClassNotFoundException e){
	    // should be a valid class
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
