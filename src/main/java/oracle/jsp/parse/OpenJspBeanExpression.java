/*
 * Translates bean expressions, written inside $[...] in Java text or given as bare references,
 * into Java source text for reading a value, starting an assignment or setter call, or calling a
 * void method. parseExpression splits the text into a Vector of ExprPiece objects, each an
 * identifier with an optional "(...)" parameter list and "[...]" indexes, using the quote,
 * parenthesis and bracket scanners to skip nested text. The evaluate methods then resolve the
 * pieces left to right against JspBeanInfo data from the parse state, each piece's resolved type
 * becoming the bean for the next one, and fall back to a bean's default get or set property when a
 * name is not found. They then join each piece's prefix, name, parameters and indexes with dots.
 * expressionType carries the property info of the last evaluation between these methods. Errors go
 * through parseState.throwParseException, and when it returns true the method returns null or -1.
 */
package oracle.jsp.parse;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

/*
	Parses bean expressions written in bracket notation $[] and converts them
	into Java source text for get, set and method call operations.
 */

class OpenJspBeanExpression {
	/**
	 * Bundle of message patterns; every error text below is looked up here by key and filled in
	 * with MessageFormat.
	 */
	private final static String MSG_FILE = "oracle.jsp.parse.LocalStrings";
	private static ResourceBundle msgs =	ResourceBundle.getBundle(MSG_FILE);

	/**
	 * Supplies declared bean lookup (beans, getThisBean), debug output and error reporting to
	 * every method.
	 */
	private JspParseState parseState;
	private String expression;
	/**
	 * Property info of the last piece evaluated. evaluateSetExpression and
	 * evaluateMethodExpression read it right after evaluating their prefix, and
	 * translateJavaGetExpression resets it to null.
	 */
	public JspBeanPropertyInfo expressionType;

	public OpenJspBeanExpression(JspParseState state) {
		parseState = state;
	}

	public OpenJspBeanExpression(JspParseState state, String s) {
		expression = s;
		parseState = state;
	}

	// Two types of subexpressions : plain or multivalue
	//
	private final static int PLAIN = 0;
	/**
	 * PLAIN pieces are a name with optional indexes; MULTIVALUE pieces also carry a parenthesised
	 * parameter list.
	 */
	private final static int MULTIVALUE = 1;

	/**
	 * Mutable holder so findParenEnd can report a parameter count while its return value is the
	 * end index.
	 */
	private class ParamCount {
		public int count;

		public ParamCount() {
			count = 0;
		}
	}

	/**
	 * Shared with getToken, which sets end to just past the identifier that starts at start.
	 */
	private class TokenPosition {
		// Start and end of the token currently being scanned.
		public int start;
		public int end;

		public TokenPosition() {
			start = end = 0;
		}
	}

	/**
	 * reference may be empty for a parameter list written straight after the previous part; params
	 * and dimensionData keep the raw text including the parentheses or brackets; expression is a
	 * prefix prepended during evaluation when a default property is passed through.
	 */
	public class ExprPiece {
		public String reference;
		public int type;
		public String params;
		public int paramCount;
		public String dimensionData;
		public int dimensions;
		public boolean isLast;
		public String expression;

		/**
		 * All other fields stay null or 0 until the scanners or evaluators fill them; isLast is
		 * set only on the final piece.
		 */
		public ExprPiece(int theType, String ref) {
			reference = ref;
			type = theType;
			isLast = false;
		}
	}

	// Finds the end of a string (the terminating double quote)
	//
	private int findQuoteEnd(String val, int start) {
		int max = val.length();
		int i = start + 1;

		while ((i != -1) && (i < max)) {
			char ch = val.charAt(i);
			if (ch == '"')
				return i + 1;
			if (ch == '\\')
				i = i + 2;
			else
				i++;

		}

		// No closing quote before the end, which includes a trailing backslash that jumps past the
		// end.
		return -1;
	}


	// Finds the end of a methods parameters. The start parameter must
	// point to the first open parenthesis.
	//
	private int findParenEnd(String val, int start, ParamCount count) {
		// Returns the index just past the matching ')' and adds the number of top-level parameters
		// to count. For (a, f(b,c), "x,y") the count is 3, because commas inside the nested call
		// and the string are skipped by recursion and findQuoteEnd.
		int max = val.length();
		int i = start + 1;

		// Leading whitespace is skipped so that "( )" is read as an empty list with no parameters.
		while ((i != -1) && (i < max) && Character.isWhitespace(val.charAt(i)))
			i++;

		if (i >= max)
			return -1;

		if (val.charAt(i) == ')')
			return i + 1;

		// A non-empty list has at least one parameter; each top-level comma below adds one more.
		count.count++;

		while ((i != -1) && (i < max)) {
			char ch = val.charAt(i);

			if (ch == ')')
				return i + 1;
			else if (ch == '(')
				i = findParenEnd(val, i, new ParamCount());
			else if (ch == '"')
				i = findQuoteEnd(val, i);
			else {
				if (ch == ',')
					count.count++;
				i++;
			}
		}

		// Unterminated list.
		return -1;
	}

	//  Finds the end of a array dimensions. The start parameter must
	//  point to the first open bracket.
	//
	private int findBracketEnd(String val, int start) {
		// Returns the index just past the matching ']', or -1; nested brackets and string literals
		// are skipped, so for [a[1]] at 0 the result is 6.
		int max = val.length();
		int i = start + 1;

		while ((i != -1) && (i < max)) {
			char ch = val.charAt(i);
			if (ch == ']')
				return i + 1;
			else if (ch == '[')
				i = findBracketEnd(val, i);
			else if (ch == '"')
				i = findQuoteEnd(val, i);
			else
				i++;
		}
		return -1;
	}

	// Reads a Java identifier starting at pos.start. This is only a shallow
	// check; Java reserved words are not rejected.
	//
	private String getToken(String val, TokenPosition pos) throws JspParseException {
		// On success pos.end is just past the identifier; for abc.def with start 0 it returns abc
		// and leaves end at 3.
		int max = val.length();

		if (pos.start >= max)
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("bad_expr_end"), new Object[]{val})))) {
				return null;
			}

		pos.end = pos.start;
		char ch = val.charAt(pos.start);
		if (!Character.isJavaIdentifierStart(ch))
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("bad_char_in_expr"), new Object[]{val.substring(0, pos.start)})))) {
				return null;
			}

		pos.end++;
		while (pos.end < max) {
			ch = val.charAt(pos.end);
			if (!Character.isJavaIdentifierPart(ch))
				break;
			pos.end++;
		}

		// When the identifier runs to the end of the string, pos.end equals max and both branches
		// give the same text.
		if (pos.end < max)
			return val.substring(pos.start, pos.end);
		else
			return val.substring(pos.start);
	}

	//
	// Main driving method which parses a expression into a vector of parts.
	// Parsing errors are reported through the parse state. Each part is an
	// identifier, optionally followed by a parameter list "(...)" and array
	// indexes "[...]"; parts are separated by ".".
	//
	// When isBracketEnd is set, the expression ends at a closing "]",
	// otherwise it ends at the end of the string.
	//
	public int parseExpression(String val, boolean isBracketEnd, Vector tokens)
			throws JspParseException {
		// Parsing logic is pretty simple.  In a loop, get the token then check
		// to see if each token is the last one (look for the dot or [ after the token)
		//
		// Scan any index info after any token.
		TokenPosition pos = new TokenPosition();
		// Each pass of the loop below consumes one part and leaves pos.end just past it, including
		// any parameter list and indexes.
		String str;
		ExprPiece piece = null;

		// An empty expression is reported as need_expr before any character is read.
		if (val.length() == 0)
			if (parseState.throwParseException(new JspParseException(parseState, msgs.getString("need_expr")))) {
				return -1;
			}

		// Only the first character is checked here; the start of every later part is checked by
		// getToken.
		if (!Character.isJavaIdentifierStart(val.charAt(0)))
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("bad_expr_start"), new Object[]{val})))) {
				return -1;
			}

		while (pos.start < val.length()) {
			// A parameter list directly following the previous part
			if (pos.start != 0 && val.charAt(pos.start) == '(') {
				pos.end = scanMultivalue(val, pos.start, "", tokens);
				piece = (ExprPiece) (tokens.lastElement());
			} else {
				// If it's not the first, skip the dot
				if (pos.start > 0) {
					// Every later part must begin with the dot separator, which is then stepped
					// over.
					char ch = val.charAt(pos.start);
					if (ch != '.')
						if (parseState.throwParseException(new JspParseException(parseState,
								MessageFormat.format(msgs.getString("need_dot"), new Object[]{new Character(val.charAt(pos.start))})))) {
							return -1;
						}

					pos.start++;
					pos.end = pos.start;
				}

				str = getToken(val, pos);
				// The character after the identifier picks the piece kind: ']' ends a bracketed
				// expression, '[' or '.' gives a PLAIN piece, and '(' gives a MULTIVALUE piece
				// named by the identifier.
				if (pos.end < val.length()) {
					char ch = val.charAt(pos.end);
					if ((ch != '[') && (ch != '(') && (ch != '.') && (ch != ']'))
						if (parseState.throwParseException(new JspParseException(parseState,
								MessageFormat.format(msgs.getString("bad_char_in_expr"), new Object[]{new Character(ch)})))) {
							return -1;
						}

					if (ch == ']') {
						// A closing bracket is accepted only when the caller said the expression
						// ends at one.
						if (isBracketEnd) {
							piece = new ExprPiece(PLAIN, str);
							tokens.addElement(piece);
						} else if (parseState.throwParseException(new JspParseException(parseState,
								MessageFormat.format(msgs.getString("bad_char_in_expr"), new Object[]{new Character(ch)})))) {
							return -1;
						}

					} else {
						if ((ch == '[') || (ch == '.')) {
							piece = new ExprPiece(PLAIN, str);
							tokens.addElement(piece);

							// Indexes after a plain name are stored on the piece just added.
							if (ch == '[')
								pos.end = scanDimensions(val, pos.end, piece);
						} else {
							// scanMultivalue appends its own piece, so the last element is fetched
							// to be able to mark it as last.
							pos.end = scanMultivalue(val, pos.end, str, tokens);
							piece = (ExprPiece) (tokens.lastElement());
						}
					}
				} else {
					// The identifier runs to the end of the string.
					piece = new ExprPiece(PLAIN, str);
					tokens.addElement(piece);
				}
			}
			// Termination: in bracket mode the part must stop at ']', otherwise at the end of the
			// string. For a.b] + 1 in bracket mode two pieces are made and 3, the index of ']', is
			// returned.
			if ((isBracketEnd && (pos.end < val.length()) && (val.charAt(pos.end) == ']')) ||
					(!isBracketEnd && (pos.end == val.length()))) {
				piece.isLast = true;
				// The parsed pieces are dumped before returning; no piece has an expression prefix
				// yet at this point.
				printExpression(val, tokens);
				return pos.end;
			}
			pos.start = pos.end;
		}

		// The loop ran off the end without meeting the terminator, such as a bracketed expression
		// with no ']'.
		if (parseState.throwParseException(new JspParseException(parseState,
				MessageFormat.format(msgs.getString("bad_expr_end"), new Object[]{val}))))
			return -1;
		// Reached only when throwParseException returns false.
		return 0;
	}

	//  Prints out all the parsed info for debugging
	//
	private void printExpression(String val, Vector tokens) throws JspParseException {
		// Dumps each piece's kind and scanned fields through the parse state's debug output.
		int max = tokens.size();

		parseState.dbgPrintln("-------------------------");
		parseState.dbgPrintln("Expression: " + val);
		for (int i = 0; i < max; i++) {
			ExprPiece e = (ExprPiece) tokens.elementAt(i);
			parseState.dbgPrint("Expresison #" + Integer.toString(i) +  " ");
			if (e.type == PLAIN)
				parseState.dbgPrintln("PLAIN");
			else
				parseState.dbgPrintln("MULTIVALUE");
			parseState.dbgPrintln("\tReference: " + e.reference);
			if (e.params != null)
				parseState.dbgPrintln("\tParams: " + e.params);
			parseState.dbgPrintln("\tParam count: " + Integer.toString(e.paramCount));
			if (e.dimensionData != null)
				parseState.dbgPrintln("\tDimensionsData: " + e.dimensionData);
			parseState.dbgPrintln("\tDimensions: " + Integer.toString(e.dimensions));
			if (e.isLast)
				parseState.dbgPrintln("\tisLast: TRUE");
			else
				parseState.dbgPrintln("\tisLast: FALSE");
		}
		parseState.dbgPrintln("-------------------------");
	}

	private void printExpression(PrintStream out, String val, Vector tokens)
			throws JspParseException {
		// Writes the same dump to the given stream and adds each piece's expression prefix, which
		// is filled only after evaluation.
		int max = tokens.size();

		out.println("-------------------------");
		out.println("Expression: " + val);
		for (int i = 0; i < max; i++) {
			ExprPiece e = (ExprPiece) tokens.elementAt(i);
			out.print("Expression #"  + Integer.toString(i) + " ");
			if (e.type == PLAIN)
				out.println("PLAIN");
			else
				out.println("MULTIVALUE");
			out.println("\tReference: " + e.reference);
			out.println("\tExpression: " + e.expression);
			if (e.params != null)
				out.println("\tParams: " + e.params);
			out.println("\tParam count: " + Integer.toString(e.paramCount));
			if (e.dimensionData != null)
				out.println("\tDimensionsData: " + e.dimensionData);
			out.println("\tDimensions: " + Integer.toString(e.dimensions));
			if (e.isLast)
				out.println("\tisLast: TRUE");
			else
				out.println("\tisLast: FALSE");
		}
		out.println("-------------------------");
	}

	// Scans any array dimensions
	private int scanDimensions(String val, int start, ExprPiece piece) throws JspParseException {
		// start must point at '['; every directly following bracket group is counted. For
		// x[1][j[2]].y from index 1 it records 2 dimensions and "[1][j[2]]", and returns the index
		// of the dot.
		int pos = start;
		int dimensions = 0;
		int startPos = pos;

		while ((pos < val.length()) && (val.charAt(pos) == '[')) {
			dimensions++;
			pos = findBracketEnd(val, pos);
			// An unterminated bracket group is reported with the whole expression text.
			if (pos == -1)
				if (parseState.throwParseException(new JspParseException(parseState,
						MessageFormat.format(msgs.getString("need_bracket_in_expr"), new Object[]{val})))) {
					return -1;
				}
		}

		piece.dimensions = dimensions;
		piece.dimensionData = val.substring(startPos, pos);
		return pos;
	}

	// Scans any multivalue's parameters
	//
	private int scanMultivalue(String val, int pos, String reference, Vector tokens)
			throws JspParseException {
		// pos must point at '('. For get(a,b)[0] named get this adds a MULTIVALUE piece with
		// params "(a,b)", paramCount 2, dimensionData "[0]" and 1 dimension.
		ParamCount count = new ParamCount();

		count.count = 0;
		int end = findParenEnd(val, pos, count);
		if (end == -1)
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("need_paren_in_expr"), new Object[]{val})))) {
				return -1;
			}

		ExprPiece e = new ExprPiece(MULTIVALUE, reference);
		e.params = val.substring(pos, end);
		e.paramCount = count.count;
		// The piece is added before the indexes are scanned so that scanDimensions fills in this
		// same piece.
		tokens.addElement(e);

		if ((end < val.length()) && (val.charAt(end) == '['))
			end = scanDimensions(val, end, e);

		return end;
	}

	// Makes sure the token names a valid void method call,
	// then generates the java text to support it.
	//
	private JspBeanPropertyInfo evaluateMethodToken(JspBeanInfo inBean, ExprPiece token)
			throws JspParseException {
		// Resolves the final piece of a method call to a void method. With no bean given, the
		// page's own bean from getThisBean is searched. When the name is not a method there, the
		// search moves into the type of the default get property and the returned info is the one
		// found there.
		JspBeanPropertyInfo prop = null;
		JspBeanInfo info;

		if (inBean == null)
			info = parseState.getThisBean();
		else
			info = inBean;

		// A method call needs a parameter list, so $[x.run] without parentheses is rejected here.
		if (token.params == null)
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("need_param_in_method"), new Object[]{token.reference})))) {
				return null;
			}

		// Indexes cannot follow a method call.
		if (token.dimensions > 0)
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("bad_array_in_method"), new Object[]{token.reference})))) {
				return null;
			}

		// An empty reference comes from a parameter list with no name in front of it.
		if (token.reference.length() == 0) {
			if (parseState.throwParseException(new JspParseException(parseState, msgs.getString("no_method_name")))) {
				return null;
			}

		} else {
			Method m = info.findMethodByName(token.reference);

			if (m != null) {
				Class rt = m.getReturnType();

				// Only void methods are accepted; methods that return a value are handled by the
				// get path.
				if (!rt.equals(Void.TYPE))
					if (parseState.throwParseException(new JspParseException(parseState,
							MessageFormat.format(msgs.getString("non_void_method"), new Object[]{token.reference})))) {
						return null;
					}

				prop = new JspBeanMethodInfo(m, rt);

				if (token.params == null)
					if (parseState.throwParseException(new JspParseException(parseState,
							MessageFormat.format(msgs.getString("need_param_in_method"), new Object[]{token.reference})))) {
						return null;
					}

			} else {
				// Fallback through the default get property; primitive and array types have no
				// members to search, so they lead to the no_method error below.
				prop = info.getDefaultGetProperty(parseState.beans, true);
				if ((prop != null) && !prop.type.isPrimitive() && !prop.type.isArray()) {
					JspBeanInfo defBean = new JspBeanInfo(prop.getName(), prop.type);
					JspBeanPropertyInfo defProp = evaluateMethodToken(defBean, token);
					// A nested call may already have set a prefix, so the outer default property's
					// access is put in front: for a method property p the text becomes p().
					// followed by the inner prefix.
					if (token.expression == null)
						token.expression = "";
					if (prop.isMethod())
						token.expression = prop.getName() + "()." + token.expression;
					else
						token.expression = prop.getName() + "." + token.expression;
					return defProp;
				}
			}
		}
		if (prop == null)
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("no_method"), new Object[]{token.reference})))) {
				return null;
			}

		// The resolved name replaces the written one, and the caller joins it into the output.
		token.reference = prop.getName();

		return prop;
	}

	// Makes sure the token passed in is valid for set.  It could be an
	// index'ed property or its default set property.
	//
	private JspBeanPropertyInfo evaluateSetToken(JspBeanInfo inBean, ExprPiece token)
			throws JspParseException {
		// Resolves the final piece of a set expression to a settable property of the given bean,
		// or of the page's own bean when none is given.
		JspBeanPropertyInfo prop = null;
		JspBeanInfo info;

		if (inBean == null) {
			// If the name is a declared bean, that bean itself is the target: the prefix becomes
			// the bean name with a dot, and the reference is cleared so its default set property
			// is used.
			info = parseState.beans.getBeanInfo(token.reference);
			if (info == null)
				info = parseState.getThisBean();
			else {
				token.expression = token.reference + ".";
				token.reference = "";
				prop = null;
			}
		} else
			info = inBean;

		if (prop == null) {
			if (token.reference.length() == 0)
				prop = info.getDefaultSetProperty(parseState.beans, true);
			else {
				// When no set property has that name, the search moves into the type of the
				// default get property, as on the get path.
				prop = info.getSetProperty(token.reference, true);
				if (prop == null) {
					prop = info.getDefaultGetProperty(parseState.beans, true);
					if (prop != null && !prop.type.isPrimitive() && !prop.type.isArray()) {
						JspBeanInfo defBean = new JspBeanInfo(prop.getName(), prop.type);
						JspBeanPropertyInfo defProp = evaluateSetToken(defBean, token);
						if (token.expression == null)
							token.expression = "";
						if (prop.isMethod())
							token.expression = prop.getName() + "()." + token.expression;
						else
							token.expression = prop.getName() + "." + token.expression;
						return defProp;
					}
					// A default get property that is primitive or an array, or none at all, ends
					// the search so that not_found is reported.
					prop = null;
				}
			}
		}

		if (prop == null)
			if (token.reference.length() == 0) {
				if (parseState.throwParseException((new JspParseException(parseState,
						MessageFormat.format(msgs.getString("no_default_prop"), new Object[]{info.name}))))) {
					return null;
				}

			} else
			if (parseState.throwParseException((new JspParseException(parseState,
					MessageFormat.format(msgs.getString("not_found"), new Object[]{token.reference}))))) {
				return null;
			}

		if (token.params == null) {
			// An indexed property cannot be set without an index list.
			if (prop.isMultiValue)
				if (parseState.throwParseException(new JspParseException(parseState,
						MessageFormat.format(msgs.getString("need_index_prop"), new Object[]{prop.getName()})))) {
					return null;
				}

			// A setter with no arguments written gets "()", which evaluateSetExpression later
			// turns into an open call such as setX( .
			if (prop.isMethod())
				token.params = "()";
		} else {
			// Parameters on a property that is not indexed apply to that property's value. A copy
			// with an empty reference is resolved against the property's type, which finds that
			// type's default set property, and only the original piece's prefix is extended.
			if (!prop.isMultiValue) {
				ExprPiece defToken = new ExprPiece(PLAIN, "");
				defToken.params = token.params;
				defToken.paramCount = token.paramCount;
				defToken.dimensionData = token.dimensionData;
				defToken.dimensions = token.dimensions;
				defToken.isLast = token.isLast;
				if (prop.type.isPrimitive() || prop.type.isArray())
					if (parseState.throwParseException(new JspParseException(parseState,
							MessageFormat.format(msgs.getString("need_mv_prop"), new Object[]{prop.getName()})))) {
						return null;
					}

				JspBeanInfo defBean = new JspBeanInfo(prop.getName(), prop.type);
				JspBeanPropertyInfo defProp = evaluateSetToken(defBean, defToken);
				if (token.expression == null)
					token.expression = "";
				if (prop.isMethod())
					token.expression = prop.getName() + "()." + token.expression;
				else
					token.expression = prop.getName() + "." + token.expression;
				return defProp;
			}
		}

		token.reference = prop.getName();

		// The number of index groups must equal the full array depth of the property type: for
		// int[][], dim is 2, so x[i] alone is rejected.
		if (token.dimensions > 0) {
			int dim = 0;

			Class theType = prop.type;
			while (theType.isArray()) {
				dim++;
				theType = theType.getComponentType();
			}

			if (dim != token.dimensions)
				if (parseState.throwParseException(new JspParseException(parseState,
						MessageFormat.format(msgs.getString("bad_array_dim"), new Object[]{token.reference})))) {
					return null;
				}
		}
		return prop;
	}

	// Gets the properties and the method info required for a basic "get" token.
	//
	private JspBeanPropertyInfo evaluateGetToken(JspBeanInfo inBean, ExprPiece token)
			throws JspParseException {
		// Resolves one piece of a get expression, checking methods first so that a method name
		// wins over a property with the same name.
		JspBeanPropertyInfo prop = null;
		JspBeanInfo info;

		if (inBean == null) {
			info = parseState.beans.getBeanInfo(token.reference);
			if (info == null)
				info = parseState.getThisBean();
			else
				prop = new JspBeanPropertyInfo(token.reference, info.bean);
		} else
			info = inBean;

		if (prop == null) {
			if (token.reference.length() == 0)
				prop = info.getDefaultGetProperty(parseState.beans, true);
			else {
				Method m = info.findMethodByName(token.reference);

				if (m != null) {
					Class rt = m.getReturnType();

					// A get needs a value, so void methods are rejected here.
					if (rt.equals(Void.TYPE))
						if (parseState.throwParseException(new JspParseException(parseState,
								MessageFormat.format(msgs.getString("void_method"), new Object[]{token.reference})))) {
							return null;
						}

					prop = new JspBeanMethodInfo(m, rt);

					if (token.params == null)
						if (parseState.throwParseException(new JspParseException(parseState,
								MessageFormat.format(msgs.getString("need_param_in_method"), new Object[]{token.reference})))) {
							return null;
						}

				} else {
					prop = info.getGetProperty(token.reference, true);
					if (prop == null) {
						prop = info.getDefaultGetProperty(parseState.beans, true);
						// A primitive or array default property cannot contain the name, so
						// not_found follows.
						if ((prop != null) && (prop.type.isPrimitive() || prop.type.isArray()))
							prop = null;
						else if (prop != null) {
							JspBeanInfo defBean = new JspBeanInfo(prop.getName(), prop.type);
							JspBeanPropertyInfo defProp = evaluateGetToken(defBean, token);
							if (token.expression == null)
								token.expression = "";
							if (prop.isMethod())
								token.expression = prop.getName() + "()." + token.expression;
							else
								token.expression = prop.getName() + "." + token.expression;
							return defProp;
						}
					}
				}
			}
		}

		if (prop == null)
			if (token.reference.length() == 0) {
				if (parseState.throwParseException(new JspParseException(parseState,
						MessageFormat.format(msgs.getString("no_default_prop"), new Object[]{info.name}))))
					return null;
			} else
			if (parseState.throwParseException(new JspParseException(parseState,
					MessageFormat.format(msgs.getString("not_found"), new Object[]{token.reference}))))
				return null;

		if (token.params == null) {
			// An indexed property read without an index list is rejected.
			if (prop.isMultiValue)
				if (parseState.throwParseException((new JspParseException(parseState,
						MessageFormat.format(msgs.getString("need_index_prop"), new Object[]{prop.getName()})))))
					return null;

			if (prop.isMethod())
				token.params = "()";
		} else {
			// Parameters on a property that is not indexed go to the default get property of its
			// type: the reference is cleared and the same piece is resolved again there. With
			// outer property p and default q, the text becomes p.q followed by the parameters, or
			// p().q if p is a method.
			if (!prop.isMultiValue) {
				if (token.expression == null)
					token.expression = "";
				if (prop.type.isPrimitive() || prop.type.isArray())
					if (parseState.throwParseException(new JspParseException(parseState,
							MessageFormat.format(msgs.getString("need_mv_prop"), new Object[]{prop.getName()}))))
						return null;

				JspBeanInfo defBean = new JspBeanInfo(prop.getName(), prop.type);
				token.reference = "";
				JspBeanPropertyInfo defProp = evaluateGetToken(defBean, token);
				if (prop.isMethod())
					token.expression = prop.getName() + "()." + token.expression;
				else
					token.expression = prop.getName() + "." + token.expression;
				return defProp;
			}
		}

		token.reference = prop.getName();

		// Same depth check as for set: every array level of the property type must be indexed.
		if (token.dimensions > 0) {
			int dim = 0;
			Class theType = prop.type;

			while (theType.isArray()) {
				dim++;
				theType = theType.getComponentType();
			}

			if (dim != token.dimensions)
				if (parseState.throwParseException((new JspParseException(parseState,
						MessageFormat.format(msgs.getString("bad_array_dim"), new Object[]{token.reference})))))
					return null;
		}

		return prop;
	}

	// Removes a leading "this" element and returns "this" bean info if found.
	// This is done before processing "$[this..." type notation.
	//
	JspBeanInfo removeThis(Vector tokens) {
		// Expects at least one piece; a leading this is dropped and the page's own bean is
		// returned as the bean to start from.
		ExprPiece token = (ExprPiece) tokens.elementAt(0);

		if (token.reference.equals("this")) {
			tokens.removeElementAt(0);
			return parseState.getThisBean();
		} else
			return null;
	}

	// Translates the generic get Bean expression into a Java expression.
	//

	private String evaluateGetExpression(Vector tokens, JspBeanInfo startInBean)
			throws JspParseException {
		// The first pass resolves every piece in order; the second pass joins the text.
		JspBeanPropertyInfo prop = null;
		JspBeanInfo info = startInBean;
		// A leading this overrides the bean passed in; otherwise the bean passed in is kept.
		startInBean = removeThis(tokens);
		if (startInBean != null)
			info = startInBean;
		int max = tokens.size();

		// A single piece that names a declared bean, such as $[cart] or $[cart[0]], gets an empty
		// piece appended to take its indexes. The bean is then followed by its default get
		// property, and info is reset so the first piece is looked up as a bean name.
		if (max == 1 && info == null) {
			ExprPiece token = (ExprPiece) tokens.elementAt(0);
			if (token.isLast) {
				if (token.params == null && token.reference != null) {
					info = parseState.beans.getBeanInfo(token.reference);
					if (info != null) {
						ExprPiece def = new ExprPiece(PLAIN, "");
						def.dimensions = token.dimensions;
						def.dimensionData = token.dimensionData;
						def.isLast = true;
						token.isLast = false;
						token.dimensionData = null;
						token.dimensions = 0;
						tokens.addElement(def);
						max = 2;
						info = null;
					}
				}
			}
		}
		for (int i = 0; i < max; i++) {
			ExprPiece token = (ExprPiece) tokens.elementAt(i);

			prop = evaluateGetToken(info, token);
			if (!token.isLast) {

				// Before the next piece, an array value must be indexed and all of its array
				// levels are stripped; the exact depth was already checked in evaluateGetToken.
				Class type = prop.type;
				if (type.isArray()) {
					if (token.dimensions > 0) {
						while (type.isArray())
							type = type.getComponentType();
					} else
						if (parseState.throwParseException(new JspParseException(parseState,
								MessageFormat.format(msgs.getString("bad_array_in_expr"), new Object[]{prop.getName()}))))
							return null;

				}

				// A primitive value has no members for the next piece to name.
				if (type.isPrimitive())
					if (parseState.throwParseException(new JspParseException(parseState,
							MessageFormat.format(msgs.getString("bad_prim_in_expr"), new Object[]{prop.getName()}))))
						return null;

				// The next piece is resolved against this piece's type.
				info = new JspBeanInfo(prop.getName(), type);
			}
		}

		// Only the last piece's info is kept, for the set and method paths to check.
		expressionType = prop;
		String str = "";
		// Each piece writes its prefix, name, parameters and indexes, with a dot between pieces:
		// pieces a and b with params "(1)" give a.b(1).
		for (int i = 0; i < max; i++) {
			ExprPiece token = (ExprPiece) tokens.elementAt(i);

			if (token.expression != null)
				str = str.concat(token.expression);
			if (token.reference != null)
				str = str.concat(token.reference);

			if (token.params != null)
				str = str.concat(token.params);

			if (token.dimensionData != null)
				str = str.concat(token.dimensionData);

			if (!token.isLast)
				str = str.concat(".");
		}

		return str;
	}

	// Checks that the Java set operation is valid and builds the start of
	// the assignment or setter call.
	//
	private String evaluateSetExpression(Vector tokens) throws JspParseException {
		// Every piece but the last forms a get expression whose type becomes the bean for the last
		// piece.
		JspBeanInfo inBean = removeThis(tokens);
		// The last piece is held before it is removed, so it can still be resolved after the
		// vector shrinks.
		ExprPiece token = (ExprPiece) tokens.lastElement();
		String str = "";

		if (tokens.size() > 1) {
			tokens.removeElementAt(tokens.size() - 1);
			str = evaluateGetExpression(tokens, inBean);
			JspBeanPropertyInfo info = expressionType;
			// The prefix must be an object, because a setter or field is needed on it.
			if (info.type.isPrimitive() || info.type.isArray())
				if (parseState.throwParseException((new JspParseException(parseState,
						MessageFormat.format(msgs.getString("bad_prim_array_in_expr"), new Object[]{info.getName()})))))
					return null;
			inBean = new JspBeanInfo(info.getName(), info.type);

		}

		JspBeanPropertyInfo info = evaluateSetToken(inBean, token);

		if (token.expression != null)
			str = str.concat(token.expression);
		if (token.reference != null)
			str = str.concat(token.reference);

		if (token.params != null)
			str = str.concat(token.params);

		if (token.dimensionData != null)
			str = str.concat(token.dimensionData);

		// A setter call is left open for the value: indexed setX(3) becomes setX(3, and setX()
		// becomes setX( . A field property gets " = " instead.
		if (info.isMethod()) {
			int idx = str.lastIndexOf(')');

			if (idx != -1) {
				if (info.isMultiValue)
					str = str.substring(0, idx) + ", ";
				else {
					idx = str.lastIndexOf('(');
					if (idx != -1)
						str = str.substring(0, idx) + "( ";
				}
			}
		} else {
			str = str.concat(" = ");
		}

		expressionType = info;
		return str;
	}

	// Does a bunch of work to see if the Java method call operation is valid.
	//
	private String evaluateMethodExpression(Vector tokens)
			throws JspParseException {
		// Same prefix handling as for set, but the last piece must be a void method and its text
		// is kept whole, for example a.run(x).
		JspBeanInfo inBean = removeThis(tokens);
		ExprPiece token = (ExprPiece) tokens.lastElement();
		String str = "";

		if (tokens.size() > 1) {
			tokens.removeElementAt(tokens.size() - 1);
			str = evaluateGetExpression(tokens, inBean);
			JspBeanPropertyInfo info = expressionType;
			if (info.type.isPrimitive() || info.type.isArray())
				if (parseState.throwParseException((new JspParseException(parseState,
						MessageFormat.format(msgs.getString("bad_prim_array_in_expr"), new Object[]{info.getName()})))))
					return null;
			inBean = new JspBeanInfo(info.getName(), info.type);
		}

		JspBeanPropertyInfo info = evaluateMethodToken(inBean, token);

		if (token.expression != null)
			str = str.concat(token.expression);
		if (token.reference != null)
			str = str.concat(token.reference);
		if (token.params != null)
			str = str.concat(token.params);
		if (token.dimensionData != null)
			str = str.concat(token.dimensionData);

		expressionType = info;
		return str;
	}

	//
	// This method doesn't do much work, it just looks for $[ and then
	// gathers a complete expression that is between $[ and ]. All methods
	// above this method are for processing $[] expressions.
	//

	public String translateJavaGetExpression(String val) throws JspParseException {
		int i;
		// Every $[...] outside string literals is replaced by the Java text of its get expression;
		// the rest of the text is copied as written.
		int max = val.length();

		for (i = 0; i < max; i++) {
			char ch = val.charAt(i);

			if (ch == '"') {
				// Quoted text is skipped so a $[ inside a string literal is left as it is.
				i = findQuoteEnd(val, i);
				if (i == -1)
					if (parseState.throwParseException(new JspParseException(parseState,
							MessageFormat.format(msgs.getString("bad_bslash_in_expr"), new Object[]{val})))) {
						return null;
					}

				// findQuoteEnd returns the index past the quote, and the loop's increment would
				// step over one more character.
				i--;
				continue;
			}

			if (ch == '$') {
				if (i + 1 < max)
					if (val.charAt(i + 1) == '[') {
						if (i + 2 >= max)
							if (parseState.throwParseException(new JspParseException(parseState,
									MessageFormat.format(msgs.getString("bad_expr_end_after_$"), new Object[]{val})))) {
								return null;
							}

						Vector tokens = new Vector();
						// len is the index of ']' in the substring, so the bracket ends at
						// i+2+len. For x + $[a] + y, i is 4, len is 1 and the text resumes at 8.
						int len = parseExpression(val.substring(i+2), true, tokens);
						String eval = evaluateGetExpression(tokens, null);

						String tmp = val.substring(0, i) + eval;
						if ((i + 3 + len ) < max) {
							val = tmp + val.substring(i + 3 + len);
						} else {
							val = tmp;
						}
						// Scanning resumes right after the inserted text, so the generated Java is
						// not scanned again.
						i = tmp.length() - 1;
						max = val.length();
					}
			}
		}

		// The result may hold several expressions, so no single type is kept.
		expressionType = null;
		return val;
	}

	// generic get expression parsing method
	//
	public String translateGetReference(String val) throws JspParseException {
		// The whole string is one reference without brackets, parsed to the end of the string.
		Vector tokens = new Vector();

		parseExpression(val, false, tokens);
		return evaluateGetExpression(tokens, null);
	}

	// generic set expression parsing method
	//
	public String translateSetReference(String val) throws JspParseException {
		// Returns the start of an assignment or setter call for the reference.
		Vector tokens = new Vector();

		parseExpression(val, false, tokens);
		return evaluateSetExpression(tokens);
	}

	// generic method call expression parsing method
	//
	public String translateMethodReference(String val) throws JspParseException {
		// Returns a complete call to a void method named by the reference.
		Vector tokens = new Vector();

		parseExpression(val, false, tokens);
		return evaluateMethodExpression(tokens);
	}

}
