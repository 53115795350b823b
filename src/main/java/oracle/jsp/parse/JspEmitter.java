/*
 * Generates the Java source of a servlet class for one parsed JSP page by writing text through a
 * JspEmitState printer. emit drives a fixed sequence: package and imports, class header, EL
 * function mappers, user declarations, the _jspService header, the page body emitted by the parse
 * tree root, the service trailer, helper methods, fragment code, static text arrays and the
 * closing brace. Every step appends to the same output, so the call order is the layout of the
 * generated class. emitClassDecl must run before emitServiceHeader, which reuses the stored class
 * name. Page directive attributes and the translation parameters in st.parms choose between
 * variants of each section.
 */
package oracle.jsp.parse;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.FunctionInfo;

import oracle.jsp.util.JspUtil;

public class JspEmitter
{

	private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
	private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);
	/**
	 * Computed once when the class loads; it decides whether generated code catches Throwable and
	 * reads the exception from a request attribute, or catches only Exception.
	 */
	public static final boolean canHandleThrowable_FLAG = canHandleThrowable();
	private static final String pkg = "oracle.jsp.runtime";
	/**
	 * Imported unconditionally by emitHeader; the EL imports below are added only when EL is not
	 * ignored.
	 */
	private static final String commonImports[] = {
		"oracle.jsp.runtime.*", "javax.servlet.*", "javax.servlet.http.*", "javax.servlet.jsp.*", "javax.servlet.jsp.tagext.*"
	};
	private static final String elImports[] = {
		"oracle.jsp.el.*", "javax.el.*"
	};
	/**
	 * Both set by emitClassDecl; clsName is reused by emitServiceHeader to type the generated page
	 * variable.
	 */
	private String extName;
	private String clsName;
	/**
	 * Stays null when an empty package name was configured, meaning the class goes into the
	 * default package.
	 */
	protected String emittedPackageName;
	public static final String STATICTEXT_CLASSNAME = "__jsp_StaticText";

	/**
	 * elFunctionCounter holds the highest mapper index used, so the array size is counter plus
	 * one, for example 2 gives 3 mappers; the value -1 means no EL functions, and nothing is
	 * written.
	 */
	protected static void emitGlobalDeclarations(JspEmitState st)
	{
		if(!st.parseState.parms.elIgnored && st.parseState.elFunctionCounter > -1)
		{
			st.println("");
			st.iprintln("// Begin global declarations");
			st.println("");
			st.iprint("private static OracleUnifiedFunctionMapperImpl[] __ojsp_fnmappers = OracleUnifiedELRuntime.__init_ojsp_unifiedfMappers(");
			st.print(Integer.toString(st.parseState.elFunctionCounter + 1));
			st.println(");");
			st.iprintln("// End global declarations");
			st.println("");
			emitFunctionMappings(st);
		}
	}

	public void emit(JspEmitState st, JspParseTagFile srcRoot)
		throws JspParseException
	{
		st.printLineInfoFile(srcRoot.getFileName());
		st.printLineInfoGenerated();
		st.printLineInfo(0, 1);
		emitHeader(st);
		emitClassDecl(st);
		emitGlobalDeclarations(st);
		emitDeclarations(st);
		emitServiceHeader(st, srcRoot);
		st.printLineInfoTranslated();
		// Flags everything the tree emits as service-method code; it is cleared again once the
		// body is done.
		st.setFromService(true);
		try
		{
			srcRoot.emit(st);
		}
		catch(JspEmitException e)
		{
			// When throwParseException returns true, emission stops here and the service trailer,
			// static texts and closing brace are never written; otherwise generation continues.
			if(st.parseState.throwParseException(new JspParseException(-1, msgs.getString("emit_ex"), e.toString(), e)))
				return;
		}
		st.setFromService(false);
		st.printLineInfoGenerated();
		emitServiceTrailer(st);
		st.restorePrinter();
		emitHelperMethods(st);
		emitFragmentCode(st);
		emitStaticTexts(st);
		emitTrailer(st);
	}

	protected void emitFragmentCode(JspEmitState st)
	{
		// Fragment classes are only written when a support object exists and reports at least one
		// fragment.
		if(st.parseState.fragmentSupportClass != null && st.parseState.fragmentSupportClass.fragmentExists())
			st.parseState.fragmentSupportClass.emit(st);
	}

	protected void emitHeader(JspEmitState st)
	{
		// The package falls back to oracle.jsp.runtime; an explicitly empty packageName suppresses
		// the package statement altogether.
		String pack = "oracle.jsp.runtime";
		if(st.parms.packageName != null)
			pack = st.parms.packageName;
		if(pack.length() > 0)
		{
			st.println("package " + pack + ";");
			emittedPackageName = pack;
		} else
		{
			emittedPackageName = null;
		}
		st.println("");
		for(int i = 0; i < commonImports.length; i++)
			st.println("import " + commonImports[i] + ";");

		if(!st.parseState.parms.elIgnored)
		{
			for(int i = 0; i < elImports.length; i++)
				st.println("import " + elImports[i] + ";");

		}
		if(st.parms.imports != null)
		{
			for(int i = 0; i < st.parms.imports.length; i++)
				st.println("import " + st.parms.imports[i] + ";");

		}
		// The import attribute is split on commas; for "java.util.*, ,java.io.*" the blank middle
		// piece is skipped, and a trailing comma leaves imp empty so no extra line is printed.
		String imp = st.getDirectiveAttrValue("page", "import");
		if(imp != null)
		{
			// the import attribute is a comma separated list
			int idx;
			while((idx = imp.indexOf(',')) != -1)
			{
				String line = imp.substring(0, idx).trim();
				if(line.length() > 0)
					st.println("import " + line + ";");
				if(idx + 1 < imp.length())
					imp = imp.substring(idx + 1);
				else
					imp = "";
			}

			String line = imp.trim();
			if(line.length() > 0)
				st.println("import " + line + ";");
		}
		st.println("");
		st.println("");
	}

	protected void emitClassDecl(JspEmitState st)
	{
		// The shared counter is appended to the timestamp so two names made in the same
		// millisecond still differ, e.g. jsp_<millis>_3.
		JspEmitState.emitCount++;
		if(st.parms.className == null)
			clsName = (new StringBuilder()).append("jsp_").append(Long.toString((new Date()).getTime())).append("_").append(Integer.toString(JspEmitState.emitCount)).toString();
		else
			clsName = st.parms.className;
		// Superclass precedence is the page extends attribute, then parms.extend, then
		// OracleJspBase.
		extName = st.getDirectiveAttrValue("page", "extends");
		if(extName == null)
		{
			if(st.parms.extend == null)
				extName = "oracle.jsp.runtime.OracleJspBase";
			else
				extName = st.parms.extend;
		}
		st.print((new StringBuilder()).append("public class ").append(clsName).append(" extends ").append(extName).append(" ").toString());
		// isThreadSafe defaults to true; false adds SingleThreadModel, after a comma when other
		// interfaces are configured or as the only interface otherwise.
		boolean threadSafe = JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "isThreadSafe"), true);
		if(st.parms.implement != null)
		{
			st.print((new StringBuilder()).append("implements ").append(st.parms.implement).toString());
			if(threadSafe)
				st.print(" ");
			else
				st.print(", SingleThreadModel ");
		} else
		if(!threadSafe)
			st.print("implements SingleThreadModel ");
		st.println("{");
		st.println("");
	}

	protected void emitDeclarations(JspEmitState st)
	{
		String val = st.getDirectiveAttrValue("page", "info");
		// An info attribute becomes a getServletInfo method returning the sanitized text.
		if(val != null)
		{
			st.iprintln("public java.lang.String getServletInfo() {");
			st.indent();
			st.iprintln((new StringBuilder()).append("return( \"").append(JspParseTag.sanitizeQuotedString(val)).append("\");").toString());
			st.undent();
			st.iprintln("}");
			st.println("");
		}
		// The declarations vector mixes markers and text: an Integer is a zero-based JSP line and
		// is always followed by the source file name; any other element is declaration text.
		int max = st.declarations.size();
		boolean user = false;
		String originalFile = st.getLineInfoFileName();
		st.println("");
		st.iprintln("// ** Begin Declarations");
		st.println("");
		if(st.parms.gensmap != Jsp2JavaParms.SMAP_NONE)
		{
			st.setFromDeclarations(true);
			int lineInfoNumSave = st.lineInfoLineNum;
			int jspLineNum = 0;
			for(int i = 0; i < max; i++)
			{
				Object o = st.declarations.elementAt(i);
				if(o instanceof Integer)
				{
					Integer theLine = (Integer)o;
					jspLineNum = theLine.intValue() + 1;
					String s = (String)st.declarations.elementAt(++i);
					st.lineInfoFileName = s;
				} else
				{
					st.lineInfoLineNum = jspLineNum;
					String s = (String)st.declarations.elementAt(i);
					st.print(s);
					jspLineNum++;
					if(st.parseState.parms.xmlStyleSrc)
						st.processSmapForXmlSrcBodyStr(st.lineInfoLineNum, s, false);
					if(st.currentLineInfoMapObj != null)
						st.currentLineInfoMapObj.javaEndLineNum = st.currentLine - 1;
				}
			}

			// Restores the saved line number and file so mapping of the service code resumes where
			// the prolog left off.
			st.lineInfoLineNum = lineInfoNumSave;
			st.setFromDeclarations(false);
			st.lineInfoFileName = originalFile;
			// Mapping is switched off around this blank line so it is not attributed to a
			// declaration.
			st.smapLineInfoNeeded = false;
			st.println("");
			st.smapLineInfoNeeded = true;
		} else
		{
			for(int i = 0; i < max; i++)
			{
				Object o = st.declarations.elementAt(i);
				if(o instanceof Integer)
				{
					Integer theLine = (Integer)o;
					String s = (String)st.declarations.elementAt(++i);
					// Without SMAP, line markers are printed inline; the user-code marker is
					// printed only before the first position, and generated-code mode is restored
					// after the loop.
					if(!user)
					{
						st.printLineInfoUser();
						user = true;
					}
					st.printLineInfoFile(s);
					st.printLineInfo(theLine.intValue() + 1, 1);
				} else
				{
					String s = (String)st.declarations.elementAt(i);
					st.print(s);
				}
			}

			st.printLineInfoGenerated();
			st.printLineInfoFile(originalFile);
			st.println("");
		}
		st.iprintln("// ** End Declarations");
		st.println("");
	}

	protected void emitServiceHeader(JspEmitState st, JspParseTagFile srcRoot)
	{
		st.iprintln("public void _jspService(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {");
		st.indent();
		st.println("");
		// The content type and encoding are stored on the state because the XML declaration and
		// the static text byte encoding read them later.
		String contentTypeAndEncodingUsed[] = JspUtils.getContentTypeAndEncodingUsed(st.parseState, srcRoot);
		st.contentTypeUsed = contentTypeAndEncodingUsed[0];
		st.encodingUsed = contentTypeAndEncodingUsed[1];
		st.iprintln((new StringBuilder()).append("response.setContentType( \"").append(contentTypeAndEncodingUsed[0]).append("\");").toString());
		st.iprintln("/* set up the intrinsic variables using the pageContext goober:");
		st.iprintln("** session = HttpSession");
		st.iprintln("** application = ServletContext");
		st.iprintln("** out = JspWriter");
		st.iprintln("** page = this");
		st.iprintln("** config = ServletConfig");
		st.iprintln("** all session/app beans declared in globals.jsa");
		st.iprintln("*/");
		boolean needsSession = JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "session"), true);
		// A missing buffer attribute falls back to the configured default; a negative translated
		// size emits DEFAULT_BUFFER, zero emits NO_BUFFER, anything else the literal size.
		String val = st.getDirectiveAttrValue("page", "buffer");
		if(val == null)
			val = st.parseState.parms.defaultBufferSz;
		int bufferSz = JspUtils.translateBufferSize(val);
		boolean autoFlush = JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "autoFlush"), true);
		String errorPage = st.getDirectiveAttrValue("page", "errorPage");
		// The error page becomes either the Java literal null or a sanitized quoted string in the
		// getPageContext call.
		if(errorPage == null)
			errorPage = "null";
		else
			errorPage = (new StringBuilder()).append("\"").append(JspParseTag.sanitizeQuotedString(errorPage)).append("\"").toString();
		st.iprint((new StringBuilder()).append("PageContext pageContext = JspFactory.getDefaultFactory().getPageContext( this, request, response, ").append(errorPage).append(", ").append(JspUtils.getBooleanString(needsSession)).append(", ").toString());
		if(bufferSz < 0)
			st.print("JspWriter.DEFAULT_BUFFER");
		else
		if(bufferSz == 0)
			st.print("JspWriter.NO_BUFFER");
		else
			st.print(Integer.toString(bufferSz));
		st.print((new StringBuilder()).append(", ").append(JspUtils.getBooleanString(autoFlush)).append(");").toString());
		st.println("");
		if(needsSession)
		{
			st.iprintln("// Note: this is not emitted if the session directive == false");
			st.iprintln("HttpSession session = request.getSession(true);");
		} else
		{
			st.iprintln("// Note: session is false, so no session variable is defined.");
		}
		// The generated page checks for a redirect marker and, if set, releases its page context
		// and returns before doing any work.
		if(st.parms.extend == null || !st.parms.extend.equals("oracle.jsp.runtime.OracleJspBase"))
		{
			st.iprintln("if (pageContext.getAttribute(OracleJspRuntime.JSP_REQUEST_REDIRECTED, PageContext.REQUEST_SCOPE) != null) {");
			st.indent();
			st.iprintln("pageContext.setAttribute(OracleJspRuntime.JSP_PAGE_DONTNOTIFY, \"true\", PageContext.PAGE_SCOPE);");
			st.iprintln("JspFactory.getDefaultFactory().releasePageContext(pageContext);");
			st.iprintln("return;");
			st.undent();
			st.println("}");
		}
		// Declared once up front for the classic tag code emitted later in the body.
		if(st.parseState.containsClassicTag)
			st.iprintln("int __jsp_tag_starteval;");
		st.iprintln("ServletContext application = pageContext.getServletContext();");
		st.iprintln("JspWriter out = pageContext.getOut();");
		st.iprintln((new StringBuilder()).append(clsName).append(" page = this;").toString());
		st.iprintln("ServletConfig config = pageContext.getServletConfig();");
		// isErrorPage defaults to false; the exception variable's type follows
		// canHandleThrowable_FLAG.
		if(JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "isErrorPage"), false))
			if(canHandleThrowable_FLAG)
				st.iprintln("java.lang.Throwable exception = (java.lang.Throwable) request.getAttribute(PageContext.EXCEPTION);");
			else
				st.iprintln("java.lang.Exception exception = pageContext.getException();");
		st.println("");
		// Uses the same byte static text condition as emitStaticTexts, further limited to when
		// reduceTagExtCodeGen is off.
		if(st.parms.staticTextInBytes && "oracle.jsp.runtime.OracleJspBase".equals(st.parms.extend) && !st.parms.reduceTagExtCodeGen)
			st.iprintln("com.evermind.server.http.JspCommonExtraWriter __ojsp_s_out = (com.evermind.server.http.JspCommonExtraWriter) out;");
		String classList[] = st.parseState.getTagUsageClassList();
		// This try block is closed by emitServiceTrailer; the page body is written between the
		// two.
		st.iprintln("try {");
		st.indent();
		// One handler variable per tag class, named _ctru0, _ctru1 and so on, is fetched at the
		// start; usageList is read by the same index, and the handlers are stored in the array
		// only when classic tags appear in fragment classes.
		if(st.parms.compileTimeTagReuse && classList != null && classList.length > 0)
		{
			st.iprintln("// compile time tag reuse - begin");
			String usageList[] = st.parseState.getTagUsageUsageList();
			st.iprintln((new StringBuilder()).append("JspTag[] __ojsp_classicTags = new JspTag[").append(classList.length).append("];").toString());
			String ctType = "compiletime";
			if(st.parms.compileTimeTagReleaseReuse)
				ctType = "compiletime_with_release";
			for(int i = 0; i < classList.length; i++)
			{
				String tagHandlerName = (new StringBuilder()).append("_ctru").append(i).toString();
				st.iprintln((new StringBuilder()).append("// usage : ").append(usageList[i]).toString());
				st.iprintln((new StringBuilder()).append(classList[i]).append(" ").append(tagHandlerName).append(" = (").append(classList[i]).append(") OracleJspRuntime.getTagHandler(pageContext, ").append(classList[i]).append(".class, ").append("\"").append(ctType).append("\"").append(");").toString());
				if(st.parseState.classicTagsInFragmentClass)
					st.iprintln((new StringBuilder()).append("__ojsp_classicTags[").append(i).append("] = ").append(tagHandlerName).append(";").toString());
			}

			st.iprintln("// compile tag reuse - end");
		}
		st.println("");
		if(srcRoot.xmlSrcElem != null && !st.parseState.omitXmlDecl)
		{
			// The XML declaration takes the charset from the content type and falls back to the
			// page encoding.
			String r_encoding = JspUtils.extractEncoding(st.contentTypeUsed);
			if(r_encoding == null)
				r_encoding = st.encodingUsed;
			st.iprintln((new StringBuilder()).append("out.println(\"<?xml version=\\\"1.0\\\" encoding=\\\"").append(r_encoding).append("\\\" ?>\");").toString());
		}
		st.println("");
		if(srcRoot.xmlSrcElem != null && st.parseState.doctypeRootElem != null)
		{
			// Each DOCTYPE identifier is quoted with a single quote when it contains a double
			// quote, otherwise with an escaped double quote; doctypeSystem is read
			// unconditionally, so it must be set whenever a root element is.
			String qStr = null;
			String buf = (new StringBuilder()).append("out.println(\"<!DOCTYPE ").append(st.parseState.doctypeRootElem).toString();
			if(st.parseState.doctypePublic != null)
			{
				qStr = st.parseState.doctypePublic.indexOf("\"") != -1 ? "'" : "\\\"";
				buf = (new StringBuilder()).append(buf).append(" PUBLIC ").append(qStr).append(JspParseTag.sanitizeQuotedString(st.parseState.doctypePublic)).append(qStr).append(" ").toString();
			} else
			{
				buf = (new StringBuilder()).append(buf).append(" SYSTEM ").toString();
			}
			qStr = st.parseState.doctypeSystem.indexOf("\"") != -1 ? "'" : "\\\"";
			buf = (new StringBuilder()).append(buf).append(qStr).append(JspParseTag.sanitizeQuotedString(st.parseState.doctypeSystem)).append(qStr).append(" >").append("\" );").toString();
			st.iprintln(buf);
		}
	}

	/**
	 * Closes the service try, skips SkipPageException, clears any buffered output while ignoring
	 * failures, then hands the error to handlePageException; the finally block always releases the
	 * page context, and the last brace ends _jspService.
	 */
	protected void emitServiceTrailer(JspEmitState st)
	{
		st.println("");
		st.undent();
		st.iprintln("}");
		if(canHandleThrowable_FLAG)
			st.iprintln("catch (java.lang.Throwable e) {");
		else
			st.iprintln("catch (java.lang.Exception e) {");
		st.indent();
		st.iprintln("if (!(e instanceof javax.servlet.jsp.SkipPageException)){");
		st.indent();
		st.iprintln("try {");
		st.indent();
		st.iprintln("if (out != null) out.clear();");
		st.undent();
		st.iprintln("}");
		st.iprintln("catch (java.lang.Exception clearException) {");
		st.iprintln("}");
		st.iprintln("pageContext.handlePageException(e);");
		st.undent();
		st.iprintln("}");
		st.undent();
		st.iprintln("}");
		st.iprintln("finally {");
		st.indent();
		st.iprintln("OracleJspRuntime.extraHandlePCFinally(pageContext, true);");
		st.iprintln("JspFactory.getDefaultFactory().releasePageContext(pageContext);");
		st.undent();
		st.iprintln("}");
		st.println("");
		st.undent();
		st.iprintln("}");
	}

	protected void emitHelperMethods(JspEmitState st)
	{
		// Helper method text is collected elsewhere and written verbatim only when it is
		// non-empty.
		if(st.helperMethodWriter == null)
			return;
		if(st.helperMethodWriter.toString() != null && !st.helperMethodWriter.toString().equals(""))
			st.iprintln(st.helperMethodWriter.toString());
	}

	protected void emitTrailer(JspEmitState st)
	{
		// Ends the class body opened by emitClassDecl.
		st.println("}");
	}

	protected void emitStaticTexts(JspEmitState st)
	{
		Vector staticTexts = st.getStaticTexts();
		// The encoding is resolved as content type charset, then page encoding, then ISO-8859-1,
		// and converted from an IANA to a Java name, keeping the IANA name if conversion yields
		// null.
		boolean textBytes = st.parms.staticTextInBytes && "oracle.jsp.runtime.OracleJspBase".equals(st.parms.extend);
		String t_encoding = null;
		if(textBytes)
		{
			t_encoding = JspUtils.extractEncoding(st.contentTypeUsed);
			if(t_encoding == null)
				t_encoding = st.encodingUsed;
			if(t_encoding == null)
				t_encoding = "ISO-8859-1";
			String javaEncoding = t_encoding;
			t_encoding = JspUtil.convIANAtoJavaEncoding(t_encoding, false);
			if(t_encoding == null)
				t_encoding = javaEncoding;
		}
		if(staticTexts.size() == 0)
			return;
		st.iprintln("");
		// Brace balance: with the nested class, the brace after the catch ends the static block
		// and the final one ends the class; without it, the final brace ends the static block.
		if(!st.parms.staticTextInSameClass)
		{
			st.iprintln("private static class __jsp_StaticText {");
			st.indent();
		}
		if(textBytes)
			st.iprintln((new StringBuilder()).append("private static final byte __oracle_jsp_text[][]=new byte[").append(staticTexts.size()).append("][];").toString());
		else
			st.iprintln((new StringBuilder()).append("private static final char __oracle_jsp_text[][]=new char[").append(staticTexts.size()).append("][];").toString());
		st.iprintln("static {");
		st.indent();
		st.iprintln("try {");
		Enumeration e = staticTexts.elements();
		int i = 0;
		// Array slots follow the vector's order; each text becomes bytes in the resolved encoding
		// or a char array, and a failure in the initializer is printed, leaving the remaining
		// slots null.
		do
		{
			if(!e.hasMoreElements())
				break;
			st.iprintln((new StringBuilder()).append("__oracle_jsp_text[").append(i).append("] = ").toString());
			String text = (String)e.nextElement();
			if(textBytes)
				st.iprintln((new StringBuilder()).append("\"").append(JspParseTag.sanitizeQuotedString(text)).append("\".getBytes(\"").append(t_encoding).append("\");").toString());
			else
				st.iprintln((new StringBuilder()).append("\"").append(JspParseTag.sanitizeQuotedString(text)).append("\".toCharArray();").toString());
			i++;
		} while(true);
		st.iprintln("}");
		st.iprintln("catch (java.lang.Throwable th) {");
		st.indent();
		st.iprintln("java.lang.System.err.println(th);");
		st.undent();
		st.iprintln("}");
		if(!st.parms.staticTextInSameClass)
		{
			st.undent();
			st.iprintln("}");
		}
		st.undent();
		st.iprintln("}");
	}

	/**
	 * Returns false when the servlet API lacks handlePageException(Throwable) or reflection is
	 * denied.
	 */
	public static boolean canHandleThrowable()
	{
		try
		{
			Class pcClass = javax.servlet.jsp.PageContext.class;
			Class args[] = {
				java.lang.Throwable.class
			};
			Method m = pcClass.getMethod("handlePageException", args);
			if(m != null)
				return true;
			else
				return false;
		}
		catch(NoSuchMethodException e)
		{
			return false;
		}
		catch(SecurityException e)
		{
			return false;
		}
	}

	/**
	 * Each table in elFunctionsUsed feeds the mapper at the same index; keys and values are walked
	 * in parallel, which relies on both enumerations of the unchanged Hashtable returning entries
	 * in the same order.
	 */
	protected static void emitFunctionMappings(JspEmitState st)
	{
		st.iprintln("// begin functions");
		st.iprintln("static {");
		st.indent();
		for(int i = 0; i < st.parseState.elFunctionsUsed.size(); i++)
		{
			Hashtable h = (Hashtable)st.parseState.elFunctionsUsed.get(i);
			Enumeration e = h.keys();
			for(Enumeration e1 = h.elements(); e.hasMoreElements();)
			{
				String key = (String)e.nextElement();
				FunctionInfo value = (FunctionInfo)e1.nextElement();
				String name = value.getName();
				String sig = value.getFunctionSignature();
				// For "java.lang.String concat(java.lang.String, int)" the return type is
				// java.lang.String, the method is concat, and the argument part becomes
				// java.lang.String.class,int.class.
				String argSig = sig.substring(sig.indexOf("(") + 1, sig.lastIndexOf(")"));
				argSig.trim();
				StringTokenizer stok = new StringTokenizer(sig.substring(0, sig.lastIndexOf("(")));
				String returnType = null;
				String methodName = null;
				if(stok.hasMoreElements())
					returnType = stok.nextToken();
				if(stok.hasMoreElements())
					methodName = stok.nextToken();
				// Keys must contain a colon; the "#default" prefix maps to the empty prefix.
				String prefix = key.substring(0, key.indexOf(":")).equals("#default") ? "" : key.substring(0, key.indexOf(":"));
				st.iprint((new StringBuilder()).append("__ojsp_fnmappers[").append(i).append("].mapFunction(").append("\"").append(prefix).append("\",").append("\"").append(name).append("\",").append(value.getFunctionClass()).append(".class,").append("\"").append(methodName).append("\",").append("new Class[] {").toString());
				stok = new StringTokenizer(argSig, ",");
				String argList = null;
				while(stok.hasMoreElements())
				{
					String arg = stok.nextToken();
					if(arg != null && !"".equals(arg.trim()))
						argList = argList != null ? (new StringBuilder()).append(argList).append(arg.trim()).append(".class,").toString() : (new StringBuilder()).append(arg.trim()).append(".class,").toString();
				}

				// drop the trailing comma
				if(argList != null && argList.length() > 1)
					st.print(argList.substring(0, argList.length() - 1));
				// With no arguments, the call ends with an empty Class array.
				st.println("});");
			}

		}

		st.undent();
		st.iprintln("}");
		st.iprintln("// end functions");
	}
}
