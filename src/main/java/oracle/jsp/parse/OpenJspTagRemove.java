/*
 * Removes the attribute named by id from the page context. With a scope attribute, JspUtils maps
 * the scope name to the matching PageContext argument; without one, the one-argument
 * removeAttribute is emitted, which in the JSP API removes the name from every scope.
 */
package oracle.jsp.parse;

public class OpenJspTagRemove extends OpenJspTagHandler {

    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[2];

    public OpenJspTagRemove() {
	htmlTag = "remove";

	if (avList[0] == null) {
	    avList[0] = idDesc;
	    avList[1] = scopeDesc;
	}
    }


    public boolean allowsBody() {
	return false;
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }


    public void emitStart(JspEmitState emit) {
	if (getAV(1).valueExists()) {
	    emit.iprintln( "pageContext.removeAttribute( \""
			 + getAV(0).getStringValue() + "\", "
			 + JspUtils.scopeStrToPageContextStr(
					     getAV(1).getStringValue())
			 + ");");
	} else {
	    emit.iprintln( "pageContext.removeAttribute( \""
			 + getAV(0).getStringValue() + "\");");
	}
    }
}
