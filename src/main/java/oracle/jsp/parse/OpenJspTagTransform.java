/*
 * Captures the output of the tag body in a temporary OracleJspWriter and, at the end tag, passes
 * that text, the original writer and the href expression to JmlTransform.transform. emitStart
 * saves out, swaps in the temporary writer and opens two blocks. emitEnd closes the inner block,
 * restores out and closes the outer one.
 */
package oracle.jsp.parse;

public class OpenJspTagTransform extends OpenJspTagHandler {

    private static final OpenJspAVDesc avList[] = new OpenJspAVDesc[1];

    /**
     * Counts transform tags emitted across all instances; each emitStart copies the new count into
     * outCount, so nested tags get distinct __oldOutN and __readerN names.
     */
    private static int transformCount = 0;
    private int outCount;

    public OpenJspTagTransform() {
	htmlTag = "transform";
	requiresBody = true;

	if (avList[0] == null) {
	    avList[0] = new OpenJspAVDesc( "href", 
					   12, 
					   true			);
	}
    }


    public OpenJspAVDesc[] getAVDescriptions() {
	return avList;
    }


    public String validateAttributeList( JspParseState pState, 
					 OpenJspAVInfo attrList[]	) {
	JspUtils.addImport("java.net.*", pState);
	JspUtils.addImport("org.w3c.dom.*", pState);
	JspUtils.addImport("oracle.xml.parser.v2.*", pState);
	return(null);
    }

    public void emitStart(JspEmitState emit) {
	transformCount++;
	outCount = transformCount;

	// Size the temporary writer from the page buffer setting
	String val = emit.getDirectiveAttrValue("page", "buffer");
	int bufferSz = JspUtils.translateBufferSize(val);
	// A non-positive translated size, or one at or above 67108864, falls back to 16384.
	if (bufferSz <= 0 || bufferSz >= 67108864) {
	    bufferSz = 16384;
	}

	emit.iprintln("{");
	emit.indent();

	emit.iprintln( "String __href = (String) "
		     + getAV(0).getExpression() + ";");
	emit.iprintln("__href = __href.trim();");
	emit.iprintln("JspWriter __oldOut" + (outCount) + " = out;");
	emit.iprintln("{");
	emit.indent();
	emit.iprintln("out = new OracleJspWriter( " + bufferSz + ");");
    }

    public void emitEnd(JspEmitState emit) {
	emit.iprintln("// Transform what's in the temporary out");
	emit.iprintln( "java.io.StringReader __reader" + outCount 
		     + " = new java.io.StringReader( "
		     + "((oracle.jsp.runtime.OracleJspWriter)out)"
		     + ".getBufferAsString());");
	emit.iprintln( "oracle.jsp.webutil.tagutil.JmlTransform.transform("
		     + " pageContext, "
		     + "__reader" + outCount + ", "
		     + "__oldOut" + outCount + ", __href);");
	emit.undent();
	emit.iprintln("}");
	emit.iprintln("out = __oldOut" + outCount + ";");
	emit.undent();
	emit.iprintln("}");
    }
}
