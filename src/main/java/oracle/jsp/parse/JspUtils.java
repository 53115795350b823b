/*
 * Static helpers for the JSP translator: they read directive values (booleans, content types,
 * encodings, buffer sizes, scopes), load classes and print their names, turn attribute constants
 * and expressions into Java source text, and build nodes for the XML view. Attribute values flow
 * through processELAttribute, then hasELWithCreation, then parseELInAttributeValue. That last step
 * rebuilds st.attributeValueElPieces as an ordered list of text and ${...}/#{...} pieces. Function
 * pieces are resolved by setFunctionInfo, which registers each set of functions in
 * st.elFunctionsUsed and returns its index. getELAttributeEmitString later prints that index
 * inside the evstr3/evstr4 fragments as __ojsp_fnmappers[n]. Shared state is the message bundle,
 * the class cache of the current JspServlet and fields of the JspParseState passed in.
 */
package oracle.jsp.parse;

import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.ELException;
import javax.el.FunctionMapper;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;

import oracle.jsp.runtime.OracleUnifiedELRuntime;
import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;
import oracle.jsp.runtimev2.JspPageTable;
import oracle.jsp.runtimev2.JspServlet;
import oracle.jsp.util.JspConfigDescriptor;
import oracle.jsp.util.JspUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class is a general holder of utility static methods used by various
 * files.
 *
 */

public class JspUtils {
    /**
     * Base name of the resource bundle that supplies every localized error and generated-exception
     * message used below.
     */
    private static final String MSG_FILE =
        "oracle.jsp.parse.LocalStrings";
    /**
     * Loaded once when the class initializes; ResourceBundle.getBundle throws
     * MissingResourceException if the bundle cannot be found, which would make the class unusable.
     */
    private static ResourceBundle msgs =
      ResourceBundle.getBundle(MSG_FILE);

    public static final String JSP_SPEC_SUPPORTED_VERSION = "2.0";

    /**
     * The value is trimmed and compared case-insensitively, so " TRUE " gives true. Null or
     * anything other than true/false (for example "yes") falls back to defValue instead of
     * failing.
     */
    public static boolean translateBoolean (String s, boolean defValue) {
        if (s == null) {
            return defValue;
        } else {
            s = s.trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            } else if (s.equalsIgnoreCase("false")) {
                return false;
            } else {
                return defValue;
            }
        }
    }

    /**
     * Accepts exactly the forms translateBoolean recognizes, so callers can tell an invalid value
     * apart from one that only defaulted.
     */
    public static boolean isBoolean (String s) {
        if (s == null) {
            return false;
        } else {
            s = s.trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            } else if (s.equalsIgnoreCase("false")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Only a plain text tag without a body can count as whitespace; any other tag kind returns
     * false even if it prints nothing.
     */
    public static boolean isTagWhitespace(JspParseTag tag) {
        if ((JspParseTagText.class.isInstance(tag)) &&
            !tag.hasBody()) {
            String s = tag.toString();
            s = s.trim();
            return s.length() == 0;
        }
        return false;
    }

    /**
     * Uses Character.isWhitespace rather than String.trim's "code point <= space" rule. The same
     * instance is returned when nothing leads, "" when the string is all whitespace, and a null
     * argument throws.
     */
    public static String trimBeginningWhite(String str) {
        for (int idx = 0, max = str.length(); idx < max; ++idx) {
            if (!Character.isWhitespace(str.charAt(idx))) {
                if (idx > 0)
                    return str.substring(idx);
                else
                    return str;
            }
        }
        return "";
    }

    /**
     * index is one past the character being tested, so substring(0, index) keeps the last
     * non-white char; "ab  " stops at index 2 and returns "ab".
     */
    public static String trimTrailingWhite(String str) {
        for (int index = str.length(); index > 0; --index) {
            if (!Character.isWhitespace(str.charAt(index -1))) {
                return str.substring(0, index);
            }
        }
        return "";
    }


    // Extract the content type (without parameters) from the string;
    // "text/html" is returned if the string is null or empty.

    public static String extractContentType(String ct) {
        // Only null or "" yield the default; "text/html; charset=UTF-8" gives "text/html", and
        // nothing is trimmed, so "text/html ;x" keeps its trailing space.
        int idx;

        if ((ct == null) || (ct.length() == 0))
            return "text/html";

        idx = ct.indexOf(';');
        if (idx != -1)
            ct = ct.substring(0, idx);

        return ct;
    }

    /**
     * Only the first parameter after the first ';' is examined, and "charset" must be lowercase.
     * Example: "text/html; charset = UTF-8" trims to "charset = UTF-8", then "= UTF-8", then
     * returns "UTF-8". "text/html;q=1;charset=x" returns null.
     */
    public static String extractEncoding(String ct) {
        int idx;

        if (ct == null) {
            return null;
        }
        idx = ct.indexOf(';');

        /* Need to do more error checking for the charset section
         * according to the following BNF rule:
         *
         * charset =
         *    "text/html;charset=" isocharset
         *  | "text/html;charset =" isocharset
         *  | "text/html; charset =" isocharset
         *  | "text/html; charset= " isocharset
         */

        if (idx == -1 || idx+1 >= ct.length()) {
            // Either no parameter section exists or the ';' is the last character, so there is
            // nothing to read.
            return null;
        }
        ct = ct.substring(idx+1);
        ct = ct.trim();
        if (ct.startsWith("charset")) {
            // Skips the seven letters of "charset" and any blanks so the '=' may be spaced, as in
            // "charset =".
            ct = ct.substring(7).trim();

            if (ct.length() == 0 || ct.charAt(0) != '=') {
                return null;
            }

            // An empty value after '=' ("charset=") is reported as no encoding rather than an
            // empty name.
            ct = ct.substring(1).trim();
            if (ct.length() > 0) {
                return ct;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true only when the two names are known to denote different encodings; a null on
     * either side is never a mismatch. Each name is also converted with
     * JspUtil.convIANAtoJavaEncoding, and the raw and converted forms are compared crosswise,
     * ignoring case.
     */
    public static boolean isMismatchEncoding(String enc1, String enc2) {
        if (enc1 == null || enc2 == null) {
            return false;
        }

        String IANAenc1 = JspUtil.convIANAtoJavaEncoding(enc1, false);
        String IANAenc2 = JspUtil.convIANAtoJavaEncoding(enc2, false);

        if (enc1.equalsIgnoreCase(enc2)
            || enc1.equalsIgnoreCase(IANAenc2)
            || (IANAenc1 != null && IANAenc1.equalsIgnoreCase(enc2))
            || (IANAenc1 != null && IANAenc1.equalsIgnoreCase(IANAenc2))
            ) {

            return false;

        } else if (IANAenc1 == null || IANAenc2 == null) {

            return true;
        } else if (
                   ((IANAenc1.equals("UTF-16BE") || IANAenc1.equals("UTF-16")) &&
                    (IANAenc2.equals("UTF-16BE") || IANAenc2.equals("UTF-16")))
                   ) {

            return false;
        } else if (
                   ((IANAenc1.equals("UTF-16LE") || IANAenc1.equals("UTF-16")) &&
                    (IANAenc2.equals("UTF-16LE") || IANAenc2.equals("UTF-16")))
                   ) {

            return false;
        } else if (
                   ((IANAenc1.equals("UTF-32BE") || IANAenc1.equals("UTF-32")) &&
                    (IANAenc2.equals("UTF-32BE") || IANAenc2.equals("UTF-32")))
                   ) {

            return false;
        } else if (
                   ((IANAenc1.equals("UTF-32LE") || IANAenc1.equals("UTF-32")) &&
                    (IANAenc2.equals("UTF-32LE") || IANAenc2.equals("UTF-32")))
                   ) {

            return false;
        }

        return true;
    }

    /**
     * Returns null instead of throwing when a security manager forbids reading the context loader;
     * loadClassWithLoaders skips null loaders.
     */
    public static ClassLoader getCurrentThreadClassLoader() {
      try {
        return Thread.currentThread().getContextClassLoader();
      } catch (SecurityException e) {
        return null;
      }
    }

    /**
     * Attempts to load a class with the given name.
     * @param className The name of the class to load
     * @param st get config data from here if cloader is to be used
     */
    public static Class loadClass (String className, JspParseState st) {

        // The cache belongs to the current JspServlet instance and is keyed by class name, so hits
        // are shared across every page translated by that servlet.
        ConcurrentHashMap<String, Class> classesByName = JspServlet.getCurrentInstance().getClassCache();
        Class cls = classesByName.get(className);
        if (cls == null) {
            // Order matters: the thread context loader wins, then Class.class's loader, then this
            // package's loader. Class.class.getClassLoader() is the bootstrap loader, reported as
            // null, so that slot is skipped.
            cls = loadClassWithLoaders(className,
                                       getCurrentThreadClassLoader(),
                                       Class.class.getClassLoader(),
                                       OracleJsp2Java.class.getClassLoader());
            if (cls == null) {
                // Check custom ClassLoaders only if all others fail
                if (st != null && st.parms != null) {
                    // Page-specific loaders (the parse parameters' loader and the tag-file page
                    // table's loader) are tried last, and a class found through them is not put in
                    // the shared cache.
                    JspPageTable tfpt = st.parms.tagFilePageTable;
                    cls = loadClassWithLoaders (className,
                                                st.parms.classLoader,
                                                tfpt == null ? null : tfpt.classLoader);
                }
            } else {
                classesByName.put(className, cls);
            }
        }

        // Every successful lookup, cached or not, records the class as a bean dependency of the
        // page being parsed.
        if (st != null && cls != null) {
          st.addBeanDependency(cls.getName());
        }

        return cls;
    }

    /**
     * Loaders are tried in argument order and null entries are skipped. Only
     * ClassNotFoundException is swallowed; linkage errors and other failures still propagate, and
     * null means no loader knew the class.
     */
    private static Class loadClassWithLoaders (String className, ClassLoader... loaders) {
        for (ClassLoader cl : loaders) {
            if (cl != null) {
                try {
                    Class cls = cl.loadClass (className);
                    if (cls != null) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // didn't find class
                }
            }
        }

        return null;
    }

    /**
     * Turns a nested class's binary name into dotted source form. Each enclosing class's binary
     * name is a prefix of the nested one, so the character right after it is the '$' to replace.
     * Example: for a.B$C$D, the declaring class a.B$C has length 5, giving a.B$C.D; a.B has length
     * 3, giving a.B.C.D.
     */
    public static String getCanonicalName (Class c) {
        String binaryName = c.getName();
        c = c.getDeclaringClass();
        if (c == null) {
          return binaryName;
        }
        else {
          StringBuffer buf = new StringBuffer(binaryName);
          do {
            buf.setCharAt(c.getName().length(), '.');
            c = c.getDeclaringClass();
          } while (c != null);
          return buf.toString();
        }
    }

    /**
     * Keys are shared, but each value must be a JspDirective and is cloned, so the copy's
     * directives can be changed without touching the input. A null input and a clone failure both
     * return null, and any partial copy is discarded.
     */
    public final static Hashtable cloneDirectives(Hashtable in) {
        if (in == null) {
            return null;
        } else {
            Hashtable out = new Hashtable();
            Enumeration keys = in.keys();
            try {
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    JspDirective element = (JspDirective)in.get(key);
                    out.put(key, element.clone());
                }
            } catch (CloneNotSupportedException e) {
                return null;
            }

            return out;
        }
    }


    /**
     * Tries the built-in names first, then "void", then real class loading. That last path records
     * a bean dependency and may still return null. Example: "int" gives int.class,
     * "java.util.Date" goes through loadClass.
     */
    public static Class convertStringToClass(JspParseState st, String type, boolean qualified) {
        Class k = getBaseTypeClass(type, qualified);
        if (k == null) {
            if ("void".equals(type)) {
                return void.class;

            } else {
                return JspUtils.loadClass(type, st);
            }
        } else {
            return k;
        }
    }

    /**
     * Matches exact spellings only; with qualified false the short forms "string" (lowercase) and
     * "Object" are also accepted. Anything else, including wrapper names such as "Integer",
     * returns null so the caller falls back to class loading.
     */
    public static Class getBaseTypeClass(String type, boolean qualified) {
        if (type.equals("java.lang.Object")) {
		  return Object.class;
        }
        else
        if (type.equals("java.lang.String")) {
		  return String.class;
        }
        else
        if ( type.equals("string") && !qualified) {
		  return String.class;
        }
        else
        if (type.equals("int")) {
		  return int.class;
        }
        else
        if (type.equals("boolean")) {
		  return boolean.class;
        }
        else
        if ( type.equals("Object") && !qualified) {
		  return Object.class;
        }
        else
        if (type.equals("long")) {
		  return long.class;
        }
        else
        if (type.equals("byte")) {
		  return byte.class;
        }
        else
        if (type.equals("char")) {
		  return char.class;
        }
        else
        if (type.equals("double")) {
		  return double.class;
        }
        else
        if (type.equals("float")) {
		  return float.class;
        }
        else
        if (type.equals("short")) {
		  return short.class;
        } else {
          return null;
        }
    }

    /**
     * Primitive and wrapper types share the same zero or false default. For String and Object the
     * result is the two-character text of a quoted empty literal, not an empty string, matching
     * convertConstant, which hands String values back still quoted.
     */
    private static Object getDefaultConstant(Class type) {

        if (type.equals(boolean.class) ||
            type.equals(Boolean.class)) {
            return new Boolean(false);
        } else
        if (type.equals(byte.class) ||
            type.equals(Byte.class)) {
            return new Byte((byte)0);
        } else
        if (type.equals(char.class) ||
            type.equals(Character.class)) {
            return new Character((char)0);
        } else
        if (type.equals(double.class) ||
            type.equals(Double.class)) {
            return new Double(0.0);
        } else
        if (type.equals(int.class) ||
            type.equals(Integer.class)
            ) {
            return new Integer(0);
        } else
        if (type.equals(float.class) ||
            type.equals(Float.class)) {
            return new Float(0.0f);
        } else
        if (type.equals(long.class) ||
            type.equals(Long.class)) {
            return new Long(0L);
        } else
        if (type.equals(short.class) ||
            type.equals(Short.class)) {
            return new Short((short)0);
        } else
        if (String.class.isAssignableFrom(type) ||
            type.equals(Object.class)) {
            return new String("\"\"");
        }

        return null;
    }

    public static Object convertConstant(String qVal, Class type) {
        try {
            // qVal must arrive wrapped in quote characters: the first and last characters are
            // dropped without checking. A value shorter than two characters throws here and
            // reaches the catch-all below, so the result is null.
            String val = qVal.substring(1, qVal.length()-1);
            if (val.length() == 0) {
                // return the defaults (not null!)
                return getDefaultConstant(type);
            } else
            if (type.equals(boolean.class) ||
                type.equals(Boolean.class)) {
	            // Boolean.valueOf never fails: anything other than "true" in any case becomes
	            // false, so "\"yes\"" gives Boolean.FALSE.
	            return Boolean.valueOf(val);
            } else
            if (type.equals(byte.class) ||
                type.equals(Byte.class)) {
	            return Byte.valueOf(val);
            } else
            if (type.equals(char.class) ||
                type.equals(Character.class)) {
	            // Only the first character is kept, so "\"ab\"" gives 'a'.
	            return new Character(val.charAt(0));
            } else
            if (type.equals(double.class) ||
                type.equals(Double.class)) {
	            return Double.valueOf(val);
            } else
            if (type.equals(int.class) ||
                type.equals(Integer.class)) {
	            return Integer.valueOf(val);
            } else
            if (type.equals(float.class) ||
                type.equals(Float.class)) {
	            return Float.valueOf(val);
            } else
            if (type.equals(long.class) ||
                type.equals(Long.class)) {
	            return Long.valueOf(val);
            } else
            if (type.equals(short.class) ||
                type.equals(Short.class)) {
	            return Short.valueOf(val);
            } else
            if (String.class.isAssignableFrom(type)) {
                // String-typed values are returned with their quotes so the result can be printed
                // directly as a Java literal in generated code.
                return qVal;
            } else
              // if it was an Object, then keep it unchanged
            if (type.equals(Object.class)) {
                return qVal;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps the Java expression text in a call to the runtime's matching conversion helper; Class
     * objects are unique, so == on them is exact. Example: type Integer.class and "x" produce a
     * toIntObject(x) call. Any other type returns inValue unchanged, with no cast.
     */
    public static String convertExpression(String inValue, Class type) {
        String v;
        if (type == int.class) v = "OracleJspRuntime.toInt( " + inValue + ")";
        else
        if (type == Integer.class) v = "OracleJspRuntime.toIntObject(" + inValue + ")";
        else
        if (type == String.class) v = "OracleJspRuntime.toStr( " + inValue + ")";
        else
        if (type == boolean.class) v = "OracleJspRuntime.toBoolean( " + inValue + ")";
        else
        if (type == Boolean.class) v = "OracleJspRuntime.toBooleanObject(" + inValue + ")";
        else
        if (type == byte.class) v = "OracleJspRuntime.toByte( " + inValue + ")";
        else
        if (type == Byte.class) v = "OracleJspRuntime.toByteObject(" + inValue + ")";
        else
        if (type == char.class) v = "OracleJspRuntime.toCharacter( " + inValue + ")";
        else
        if (type == Character.class) v = "OracleJspRuntime.toCharacterObject(" + inValue + ")";
        else
        if (type == short.class) v = "OracleJspRuntime.toShort( " + inValue + ")";
        else
        if (type == Short.class) v = "OracleJspRuntime.toShortObject(" + inValue + ")";
        else
        if (type == double.class) v = "OracleJspRuntime.toDouble( " + inValue + ")";
        else
        if (type == Double.class) v = "OracleJspRuntime.toDoubleObject(" + inValue + ")";
        else
        if (type == float.class) v = "OracleJspRuntime.toFloat( " + inValue + ")";
        else
        if (type == Float.class) v = "OracleJspRuntime.toFloatObject(" + inValue + ")";
        else
        if (type == long.class) v = "OracleJspRuntime.toLong( " + inValue + ")";
        else
        if (type == Long.class) v = "OracleJspRuntime.toLongObject(" + inValue + ")";
        else v = inValue;

        return v;
    }

    // Determine if the value is already quoted and doesn't contain
    // any embedded quotes.

    public static boolean valueIsQuoted(String value) {
        // Index 1 through length-2 is scanned; a backslash skips the next character, so an escaped
        // quote inside is allowed. The final idx == max test fails when a backslash swallows the
        // closing quote and idx jumps past max. A bare quote inside returns false at once, and
        // "\"\"" passes because the loop never runs and idx already equals max.
        if ((value.startsWith("\"") && value.endsWith("\"")) &&
            (value.length() >= 2)) {
            int idx = 1;
            int max = value.length() - 1;
            for(; idx < max; ++idx) {
                if (value.charAt(idx) == '"')
                     return false;
                else
                if (value.charAt(idx) == '\\') ++idx;
            }

            return (idx == max);
        }
        return false;
    }

    /**
     * Quotes are only added around the value; any embedded quote is left unescaped.
     */
    public static String getQuotedString(String value) {
        if (valueIsQuoted(value))
            return value;
        else
            return "\"" + value + "\"";
    }



    /**
     * Undoes whatever escape caused the quote to be written in
     * the first place
     */
    public static String decodeQuotes(String text) {
        // Returns the same instance when no backslash is present. Otherwise every unescaped
        // backslash is dropped and the character after it kept literally, so a doubled backslash
        // becomes one, "a\nb" written with a real backslash becomes "anb", and a trailing lone
        // backslash disappears.
        return (text.contains("\\")) ? toStringWithDecodedQuotes(text) : text;
    }

    private static String toStringWithDecodedQuotes(String text) {
        StringBuilder sb = new StringBuilder();
        int max = text.length();
        boolean escape = false;

        for (int i=0; i<max; ++i) {
            char ch = text.charAt(i);
            if (! escape && ch == '\\') {
                escape = true;
            } else {
                sb.append(ch);
                escape = false;
            }
        }

        return sb.toString();
    }

    public static String decodeDollarEscape(String text) {
        // Unlike decodeQuotes, only a backslash directly before '$' or '#' is removed; other
        // backslashes stay. With two backslashes before ${x}, the first is kept because its
        // neighbor is not '$', and the second is dropped.
        return (needToDecodeDollarEscape(text)) ? toStringWithDecodedDollarEscape(text) : text;
    }

    private static boolean needToDecodeDollarEscape(String text) {
        return (text.contains("\\$") || text.contains("\\#"));
    }

    private static String toStringWithDecodedDollarEscape(String text) {
        StringBuilder sb = new StringBuilder();
        int max = text.length();

        for (int i=0; i<max; ++i) {
            char ch = text.charAt(i);
            if (ch == '\\' && i<max-1 &&
                (text.charAt(i+1) == '$' || text.charAt(i+1) == '#')) {
                // drop the backslash escaping the EL start char
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    public static String getBooleanString(boolean val) {
        return (val) ? "true" : "false";
    }


    /**
     * Translate the buffer value.
     *
     * @return 0 for 'none'
     *         specific value in bytes for xKB
     *         -1 for invalid buffer size
     *         -2 if the semantic is null, indicating that the default value
     *            should be used.
     */
    public static int translateBufferSize(String buffer) {
        // Input is trimmed and lowercased, so "8KB" and " 8 kb " both give 8 * 1024 = 8192. At
        // least one character must precede "kb", a bare number such as "8192" is invalid (-1), and
        // a non-numeric prefix such as "xkb" is also -1.
        if (buffer == null) {
            return -2;
        } else {
            buffer = buffer.trim() ;
            buffer = buffer.toLowerCase();
            if (buffer.equalsIgnoreCase("none")) {
                return 0;
            } else if ((buffer.length() >= 3) && buffer.endsWith("kb")) {
                buffer = buffer.substring(0, buffer.length() - 2).trim();
                int sz;
                try {
                    sz = Integer.valueOf(buffer).intValue();
                    sz = sz * 1024;
                } catch (NumberFormatException e) {
                    sz = -1;
                }
                return sz;
            } else {
                return -1;
            }
        }
    }

    /**
     * Produces source text for generated code; "page" and any unrecognized value both map to the
     * page-scope constant, and a null scope throws.
     */
    public static String scopeStrToPageContextStr(String scope) {
        if (scope.equalsIgnoreCase("request"))
            return "PageContext.REQUEST_SCOPE";
        else if (scope.equalsIgnoreCase("session"))
            return "PageContext.SESSION_SCOPE";
        else if (scope.equalsIgnoreCase("application"))
            return "PageContext.APPLICATION_SCOPE";
        else return "PageContext.PAGE_SCOPE";
    }

    /**
     * Same mapping as scopeStrToPageContextStr but returns the PageContext constant values for use
     * during translation.
     */
    public static int scopeStrToPageContextInt(String scope) {
        if (scope.equalsIgnoreCase("request"))
            return PageContext.REQUEST_SCOPE;
        else if (scope.equalsIgnoreCase("session"))
            return PageContext.SESSION_SCOPE;
        else if (scope.equalsIgnoreCase("application"))
            return PageContext.APPLICATION_SCOPE;
        else return PageContext.PAGE_SCOPE; // scope.equalsIgnoreCase("page")
    }

    /**
     * Inverse of scopeStrToPageContextInt; any int that is not request, session or application
     * scope reads as "page".
     */
    public static String PageContextIntToScopeString(int scope) {
        if (scope == PageContext.REQUEST_SCOPE)
            return "request";
        else if (scope == PageContext.SESSION_SCOPE)
            return "session";
        else if (scope == PageContext.APPLICATION_SCOPE)
            return "application";
        else return "page"; //if (scope ==1) or other invalid
    }

    /**
     * The class that holds a JML variable of the given type: "string", "boolean", "number" or
     * "fpnumber" (see OpenJspTagHandler.validJmlTypes), in any case. Null for any other type.
     */
    public static String getJmlClassFromType(String type) {
        if (type == null)
            return null;
        // Leading and trailing blanks are ignored before the case-insensitive comparison.
        type = type.trim();
        if (type.equalsIgnoreCase("string"))
            return "oracle.jsp.jml.JmlString";
        else if (type.equalsIgnoreCase("boolean"))
            return "oracle.jsp.jml.JmlBoolean";
        else if (type.equalsIgnoreCase("number"))
            return "oracle.jsp.jml.JmlNumber";
        else if (type.equalsIgnoreCase("fpnumber"))
            return "oracle.jsp.jml.JmlFPNumber";
        else return null;
    }

    /**
     * Returns the name of the generated-code variable that holds the scope object; emitDeclaration
     * locks on it. Unknown scopes fall back to pageContext, matching the page-scope default
     * elsewhere.
     */
    public static String getValidScopeNS(String scope) {
        if (scope.equalsIgnoreCase("request"))
            return "request";
        else if (scope.equalsIgnoreCase("session"))
            return "session";
        else if (scope.equalsIgnoreCase("application"))
            return "application";
        else return "pageContext";
    }

    /**
     * Opening of a generated call that evaluates an EL string to a String. It is followed by the
     * quoted expression and then evstr2, or evstr3 + mapper index + evstr4. Example: evstr1 +
     * "\"${a}\"" + evstr2 prints evaluateValueExpression("${a}",java.lang.String.class,
     * pageContext, null) with a String cast in front.
     */
    public static String evstr1 =
        " (java.lang.String)" +
        "oracle.jsp.runtime.OracleUnifiedELRuntime.evaluateValueExpression(";
    /**
     * Closes the evaluation call with a null function mapper, for expressions that use no EL
     * functions.
     */
    public static String evstr2 =
        ",java.lang.String.class, pageContext,"+
        " null)";
    // Used instead of evstr2 to make functions work:
    public static String evstr3 =
        ",java.lang.String.class, pageContext,"+
        " __ojsp_fnmappers[";
    public static String evstr4="])"; // Used along with evstr3
    /**
     * The "p" variants build a call that creates a value expression object instead of evaluating
     * it, so no String cast is printed; they combine with evstr2p or evstr3p/evstr4p the same way.
     */
    public static String evstr1p =
        " oracle.jsp.runtime.OracleUnifiedELRuntime.createValueExpression(";
    public static String evstr2p =
        ",java.lang.String.class, pageContext,"+
        " null)";
    // Used instead of evstr2p to make functions work:
    public static String evstr3p =
        ",java.lang.String.class, pageContext,"+
        " __ojsp_fnmappers[";
    public static String evstr4p="])"; // Used along with evstr3p

    /**
     * Emits the opening of useBean-style code and leaves two blocks open, the synchronized block
     * and the "not found" if. The caller emits whatever belongs inside and must then call
     * emitEndDeclaration. Example: id "cart", scope "session", type "Cart" prints "Cart cart;",
     * "synchronized (session) {" and an if that loads attribute "cart" from session scope and
     * tests it for null.
     */
    public static void emitDeclaration (JspEmitState st, String id,
                                        String scope, String type,
                                        String className, String beanName,
                                        OpenJspAVInfo beanAv) {
        st.iprintln(type + " " + id + ";");
        // Locking the scope object makes the lookup and the creation of a missing bean one step
        // for all requests sharing that scope, so two requests cannot both create it.
        st.iprintln("synchronized (" + getValidScopeNS(scope) + ") {");
        st.indent ();

        // The assignment happens inside the test, so the variable already holds the existing bean
        // when the attribute is found.
        st.iprintln("if ((" + id +
                    " = (" + type + ") pageContext.getAttribute( \"" +
                    id + "\", " + scopeStrToPageContextStr(scope) +
                    ")) == null) {");
        st.indent ();
        if (className != null) {
            // className is printed verbatim after "new", so it must be a valid Java type with a
            // no-argument constructor.
            st.iprintln(id + " = (" + type + ") new " + className + "();");
            st.iprintln("pageContext.setAttribute( \"" + id + "\", " + id +
                        ", " + scopeStrToPageContextStr(scope) + ");");
        } else if (beanName != null) {

            // An EL bean name is printed as a runtime evaluation so the bean to instantiate is
            // chosen per request. Otherwise beanName is pasted raw, so it must already be Java
            // source text, for example a quoted literal.
            if (JspUtils.isELEvaluationOn(st.parseState) &&
                beanAv.attributeValueHasEL()) {
                    st.iprintln
                        (id + " = (" + type +
                         ") java.beans.Beans.instantiate( this.getClass().getClassLoader(), " +
                         JspUtils.getELAttributeEmitString(st, beanAv, false) +
                         ");");
            } else {
                st.iprintln
                    (id + " = (" + type +
                     ") java.beans.Beans.instantiate( this.getClass().getClassLoader(), " +
                     beanName + ");");
            }
            // The new bean is stored back under the same id and scope so later lookups in that
            // scope find it.
            st.iprintln("pageContext.setAttribute( \"" + id + "\", " + id +
                        ", " + scopeStrToPageContextStr(scope) + ");");
        }
        else
        {
            // With neither class nor bean name, the generated code throws InstantiationException
            // at request time. The localized message is sanitized so it can sit inside a Java
            // string literal.
            st.iprintln("throw new InstantiationException(\"" +
                          JspParseTag.sanitizeQuotedString(
                            MessageFormat.format(msgs.getString("bean_not_in_scope"),
                                                    id, scope)) + "\");");
          }
    }

    public static void emitEndDeclaration (JspEmitState st) {
        // Closes the blocks in reverse order of opening, first the inner if and then the
        // synchronized block, undenting before each brace.
        st.undent ();
        st.iprintln("}");
        st.undent ();
        st.iprintln("}");
    }

    public static void addImport(String className, JspParseState st)  {
        // Exact-match duplicates are ignored. Otherwise the array is replaced by a copy one longer
        // with the class appended, so code holding the old array does not see the addition. A null
        // array starts a one-element array.
        boolean imported = false;
        int len = 0;
        int index = 0;
        String[] a = new String[0];

        if (st.parms.imports != null) {  // already had import
            len = st.parms.imports.length;
            for (int i=0; i<len; i++) {
                if (className.equals(st.parms.imports[i])) {
                    imported = true;
                }
            }
            if (imported) return;
            a = new String[len+1];
            for (int i=0; i<len; i++)
                a[i] = st.parms.imports[i];
            index = len;
        } else {
            a = new String[1];
        }
        a[index] = className;
        st.parms.imports = a ;
    }

    /**
     * Determine the resolved path, as appropriate
     * @param pageBase
     * @param oPath
     * @return the resolved path
     */
    public static String handlePagePath(String pageBase, String oPath) {
        // A relative oPath is joined to pageBase with exactly one slash between them; absolute
        // paths and a null base are left alone. Example: base "/a/b" and "c.jsp" give "/a/b/c.jsp"
        // before the result goes through JspUtil.handleDotsInPath with '/' as separator.
        if (!oPath.startsWith("/") && pageBase != null) {
           if (pageBase.endsWith("/")) {
               oPath = pageBase+oPath;
           } else {
               oPath = pageBase+"/"+oPath;
           }
       }
        oPath = JspUtil.handleDotsInPath(oPath, '/');
        return oPath;
    }

    // This method finds and returns the property editor for a property.
    public static PropertyEditor findPropertyEditorClass(
                                                          PropertyDescriptor pd)
            throws IntrospectionException {
        // An editor class registered on the descriptor is created with its no-argument
        // constructor. Otherwise the property type is looked up with PropertyEditorManager;
        // indexed properties use their element type. Trivial types (primitives, wrappers, String,
        // Object) get null so callers use built-in conversions instead.
        try {
             Class propertyEditorClass = pd.getPropertyEditorClass ();
            // If an editor is explicitly registered return that.
            if (propertyEditorClass == null){
                Class propType;

                if (pd instanceof IndexedPropertyDescriptor)
                    propType =
                        ((IndexedPropertyDescriptor)pd).getIndexedPropertyType();
                else
                    propType = pd.getPropertyType();
                if (!isTrivialType(propType))
                    return PropertyEditorManager.findEditor(propType);
                else
                    return null;
            }
            else{
              return (PropertyEditor)propertyEditorClass.newInstance();
            }
          }
        catch (InstantiationException e) {
           // Construction failures of an explicit editor are rethrown as IntrospectionException
           // carrying the property name and the cause text.
           throw new IntrospectionException(
               MessageFormat.format (
                   msgs.getString("propertyEditor_setup_failure"),
                                     pd.getName(), e.toString()));
        }
        catch (IllegalAccessException e) {
           throw new IntrospectionException(
               MessageFormat.format (
                   msgs.getString("propertyEditor_setup_failure"),
                                     pd.getName(), e.toString()));
        }
     }

   // The following methods convert a text value through the given property
   // editor; for an array value the first element is returned.

   public static Object getValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        // setAsText must come before getValue because the editor converts and holds the value.
        // Only IllegalArgumentException from the editor is turned into IntrospectionException,
        // with value, target class and attribute name in the message.
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof Object[])
                return ((Object[]) obj)[0];
            else
                return obj;
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   /**
    * An int[] result is checked before the Integer cast. Any other result type raises
    * ClassCastException, which is not converted to IntrospectionException. The sibling primitive
    * variants below follow the same order for their own types.
    */
   public static int getIntValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof int[])
                return ((int[]) obj)[0];
            else
                return ((Integer)obj).intValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   /**
    * Unboxes a Boolean; a result that is neither boolean[] nor Boolean raises ClassCastException
    * rather than IntrospectionException.
    */
   public static boolean getBoolValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof boolean[])
                return ((boolean[]) obj)[0];
            else
                return ((Boolean)obj).booleanValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   /**
    * Unboxes a Double; a Float or Integer from the editor is not widened and fails the cast.
    */
   public static double getDoubleValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof double[])
                return ((double[]) obj)[0];
            else
                return ((Double)obj).doubleValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   public static float getFloatValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof float[])
                return ((float[]) obj)[0];
            else
                return ((Float)obj).floatValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   public static long getLongValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof long[])
                return ((long[]) obj)[0];
            else
                return ((Long)obj).longValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   /**
    * Unboxes a Character; a multi-character value is accepted only if the editor itself reduces
    * it.
    */
   public static char getCharValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof char[])
                return ((char[]) obj)[0];
            else
                return ((Character)obj).charValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   public static byte getByteValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof byte[])
                return ((byte[]) obj)[0];
            else
                return ((Byte)obj).byteValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   public static short getShortValueFromPropertyEditor(String attrName,
                                                 String attrClass,
                                                 String value,
                                                 PropertyEditor propEditorObj)
    throws IntrospectionException{
        try{
            propEditorObj.setAsText(value);
            Object obj = propEditorObj.getValue();
            if (obj instanceof short[])
                return ((short[]) obj)[0];
            else
                return ((Short)obj).shortValue();
         }
         catch (IllegalArgumentException e) {
             throw new IntrospectionException(
                 MessageFormat.format (
                     msgs.getString("no_convert_to_class"),
                     value, attrClass, attrName, e));
         }
   }

   /**
    * Wrapper classes only; primitives, String and Void are not counted.
    */
   public static boolean isBasicType (Class type) {
       if (type.equals(Boolean.class) ||
           type.equals(Double.class) ||
           type.equals(Integer.class) ||
           type.equals(Float.class) ||
           type.equals(Short.class) ||
           type.equals(Long.class) ||
           type.equals(Byte.class) ||
           type.equals(Character.class)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTrivialType(Class type) {
        // Null also counts as trivial. findPropertyEditorClass uses this to skip editor lookup for
        // any type it can convert without one.
        if (type != null &&
            !type.equals(String.class) &&
            !type.equals(Object.class) &&
            !type.isPrimitive() &&
            !(isBasicType(type))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * '$' starts EL unless EL is ignored; '#' additionally requires that deferred syntax is not to
     * be read as literal text.
     */
    protected static boolean charMatchesELStartChar(JspParseState st,
                                                  char c) {
        if (c == '$' && isELEvaluationOn(st))
            return true;
        if (c == '#' && isPoundELEvaluationOn(st))
            return true;
        return false;
    }

    /**
     * Splits the value into lines that keep their \n, \r\n or \r endings and scans them one
     * character at a time. lookingForEnd means "inside an expression", and pieces are appended in
     * order to st.attributeValueElPieces, which is replaced on each call. EL pieces keep their
     * delimiters: "ab${x}c" gives text "ab", EL "${x}", text "c".
     */
    private static void parseELInAttributeValue (JspParseState st,
                                                 StringBuffer sbuf,
                                                 OpenJspAVInfo avInfo)
        throws JspParseException
    {
        st.attributeValueElPieces = new ArrayList();
        String str = null;
        int elStartLine = 0;
        int currLine = 0;
        int currPos = 0;
        int elEnd = 0;
        int elStart = 0;
        StringBuffer tempBuf = new StringBuffer();
        StringBuffer tempELBuf = new StringBuffer();
        boolean lookingForEnd = false;
        boolean lookForEndQuote = false;
        boolean foundEscape = false;
        boolean hasEL = false;
        boolean hasDeferredEL = false;
        StringBuffer s;

        // The attribute value is read one line at a time and then scanned
        // one char at a time.  This is a state machine, keeping track of
        // whether we're inside or outside an EL expression.

        int ridx = 0;

        do {
            str = null;
            s = new StringBuffer();

            // A \r\n pair is copied into the same line so a Windows line ending is not counted as
            // two lines.
            while (ridx < sbuf.length()) {
                s.append(sbuf.charAt(ridx));
                if (sbuf.charAt(ridx) == '\n') {
                    ++ridx;
                    break;
                } else if (sbuf.charAt(ridx) == '\r' &&
                           ridx < sbuf.length() - 1 &&
                           sbuf.charAt(ridx + 1) == '\n') {
                    ++ridx;
                    s.append(sbuf.charAt(ridx));
                    ++ridx;
                    break;
                } else if (sbuf.charAt(ridx) == '\r') {
                    ++ridx;
                    break;
                }
                ++ridx;
            }

            // An empty buffer means sbuf is exhausted; the null marker below ends the outer loop.
            if (s.length() == 0) {
                // no more chars to find.
                str = null;
            } else {
                str = s.toString();
            }

            if (str == null) {
                break;
            }

            // We've loaded a full line of text from the attribute value.
            currPos = 0;



                    // currPos may also be advanced inside the body when an EL opener is consumed,
                    // so the '{' is not re-examined as an ordinary character.
                    for ( ; currPos < str.length(); currPos++) {


                if (charMatchesELStartChar(st, str.charAt(currPos)) &&
                    currPos < str.length() - 1 &&
                    str.charAt(currPos + 1) == '{')
                {
                    // This first check runs before the character is stored, so an escaped opener
                    // can be turned back into plain text.
                    foundEscape = isELEscaped(st, str, currPos,
                                              st.parms.xmlStyleSrc);
                    // When escaped, the backslash stored on the previous step is removed from
                    // tempBuf and the start char is kept as text; the escape is remembered for the
                    // next text piece. Example: a backslash then ${x} yields text "${x}" flagged
                    // as escaping.
                    if (!foundEscape) {
                        lookingForEnd = true;
                    } else {
                        // gotta decode it -- remove backslash
                        tempBuf.setLength(tempBuf.length() - 1);
                    }
                }

                // Build the piece we're working on.
                if (lookingForEnd) {
                    // Inside an expression, characters go to the EL buffer, including the opening
                    // start char and the closing '}'.
                    tempELBuf = tempELBuf.append(str.charAt(currPos));
                } else {
                    // just plain text, keep it as a regular string
                    tempBuf = tempBuf.append(str.charAt(currPos));
                }

                // Look for the EL start
                if (charMatchesELStartChar(st, str.charAt(currPos)) &&
                    currPos < str.length() - 1 &&
                    str.charAt(currPos + 1) == '{' &&
                    !isELEscaped(st, str, currPos, st.parms.xmlStyleSrc)) {

                    // Records per expression whether it uses deferred '#' syntax;
                    // hasProcessedELType later reads this flag.
                    hasDeferredEL = str.charAt(currPos) == '#';
                    elStart = currPos;
                    lookingForEnd = true;

                    // Plain text collected so far is flushed as its own piece before the
                    // expression begins, which keeps pieces in source order.
                    if (tempBuf.length() != 0) {
                        st.attributeValueElPieces.add
                            (new JspAttributeValuePiece(false, tempBuf.toString(),
                                                        foundEscape, false));
                        foundEscape = false;
                        tempBuf.delete(0, tempBuf.length());
                    }
                    currPos++;

                    // Consumes the '{' into the EL buffer so the end-of-expression search starts
                    // after it.
                    tempELBuf.append(str.charAt(currPos));
                }

                // Skip matching quotes in EL, to avoid misinterpreting '}' in ${x["foo}"]}.
                // Quotes preceded by an escape char are not treated specially.
                char currChar = str.charAt(currPos) ;
                // Each quote inside an expression toggles lookForEndQuote, so in ${x["foo}"]} the
                // '}' between the quotes does not close the expression.
                if (lookingForEnd && currPos < str.length() &&
                    (currChar == '\'' || currChar == '"'))
                {
                    if (lookForEndQuote) {
                        lookForEndQuote = false;
                    } else {
                        lookForEndQuote = true;
                    }
                }

                // Look for the EL end
                if (lookingForEnd && !lookForEndQuote &&
                    currPos < str.length() && str.charAt (currPos) == '}')
                {
                    // Closing brace outside quotes: the whole ${...} or #{...} text becomes one EL
                    // piece and the EL buffer is reset for the next one.
                    lookingForEnd = false;
                    hasEL = true;

                    st.attributeValueElPieces.add
                        (new JspAttributeValuePiece (true, tempELBuf.toString(),
                                                     false, hasDeferredEL));

                    tempELBuf.delete(0, tempELBuf.length());
                }
            }

            currLine++;
        } while (str != null);

        // An EL start without a matching end is an error.

        if (lookingForEnd)
        {

            // An unclosed expression is reported with its start position; if throwParseException
            // returns true the method stops here, otherwise it goes on to the function scan.
            if (st.throwParseException(
                new JspParseException (st,  MessageFormat.format
                    (msgs.getString("incomplete_el_expr"), new Integer (elStart),
	                                   new Integer (elStartLine)))))
            {
                return;
            }
        } else if ((hasEL || foundEscape) && tempBuf.length() > 0) {
            // Trailing text becomes a piece only when EL or an escape was seen, so a value without
            // any EL leaves the piece list empty.
            st.attributeValueElPieces.add
                (new JspAttributeValuePiece(false, tempBuf.toString(),
                                            foundEscape, false));
        }

        // Now check for EL functions in this attribute value, e.g.
        //                   action="${Sample:apply_01(1,2.0)}"
        //                   action="${Sample:apply_01(1,2.0)}string"
        //                   action="${Sample:apply_01(1,2.0)}${sample1}"
        boolean foundElFunction = false;
        StringBuffer funcBuf = new StringBuffer();

        // Each EL piece that looks like a call gets its own mapper index from setFunctionInfo,
        // kept on the piece. Pieces whose calls do not resolve keep isElFunction false.
        if (st.attributeValueElPieces != null &&
            st.attributeValueElPieces.size() > 0) {

            for (int i = 0; i < st.attributeValueElPieces.size(); i++) {
                JspAttributeValuePiece j =
                    ((JspAttributeValuePiece)
                     st.attributeValueElPieces.get(i));
                // see if the piece is a function. keep the buffer
                if (j.isELPiece() && containsFunction(j.getPiece())){
                    foundElFunction = true;
                    funcBuf.append(j.getPiece());
                    // store the function index for each piece
                    j.elFunctionNum = setFunctionInfo(st, j.getPiece());
                    if (j.elFunctionNum != -1)
                        j.isElFunction = true;
                }
            }
        }

        // All function pieces are also resolved together for the attribute as a whole. For
        // "${f:a(1)}${f:b(2)}", setFunctionInfo strips the first two chars and the last one, and
        // still finds both f:a and f:b in "f:a(1)}${f:b(2)".
        if (foundElFunction && funcBuf.length() > 0) {
            avInfo.elFunctionNum = setFunctionInfo(st, funcBuf.toString());
        }
    }


    private static boolean containsFunction (String expr){
        // Only a cheap screen: any '(' followed later by ')' passes, so "${(a+b)}" counts here and
        // is rejected later when no valid function name precedes the parenthesis.
        int openParen = expr.indexOf("(");
        int closeParen = expr.lastIndexOf(")");
        if (openParen != -1 && closeParen != -1 && closeParen > openParen)
            return true;
        return false;
    }

    public static boolean isELEscaped (JspParseState st, String str,
                                       int pos, boolean xmlSrc) {
        // Applies only when pos holds an active start char followed by '{'. In standard syntax the
        // backslashes right before it are counted, and an odd count means escaped: two backslashes
        // before ${ leave the EL live, three escape it. In XML source a single preceding backslash
        // is enough.
        boolean escaped = false;
        if (charMatchesELStartChar(st, str.charAt(pos)) &&
            pos < str.length()-1 && str.charAt(pos+1) == '{') {
            if (!xmlSrc) {
                int checked = 0; //number of chars before the $<curpos>.

                // keep track of how many escape chars we have
                int contigEscapeChars = 0;
                do {
                    // checked < pos stops the walk at the start of the string, and the pos-checked
                    // > -1 guard covers pos 0, where the loop body still runs once.
                    checked++;

                    // Make sure we don't wind up with a -1 subscript
                    if (pos-checked > -1 && str.charAt(pos-checked) == '\\')
                    {
                        contigEscapeChars++;
                    }

                } while (checked < pos && str.charAt(pos-checked) == '\\');

                // An odd number of contiguous escape chars before the
                // EL start char means the EL is escaped.

                if ((contigEscapeChars % 2) != 0) {
                    escaped = true;
                }
            } else {
                if (pos != 0 && str.charAt(pos-1) == '\\') {
                    escaped = true;
                }
            }
        }
        return escaped;
    }

    /**
     * True when the value must be emitted as a concatenation, meaning it contains at least one
     * immediate '$' expression and is not a lone EL piece. "${a}" alone is false, "x${a}" is true,
     * and "#{a}x" is false because deferred pieces do not count here.
     */
    public static boolean isItMixed(ArrayList pieces) {
        if (pieces == null) {
            return false;
        }

        if (pieces.size() == 1 &&
            ((JspAttributeValuePiece) pieces.get(0)).isELPiece()) {
            return false;
        }

        boolean foundDollar = false;
        for (int i = 0; i < pieces.size(); i++) {
            JspAttributeValuePiece javp = (JspAttributeValuePiece) pieces.get(i);
            if (javp.isELPiece() && !javp.isDeferredSyntax()) {
                foundDollar = true;
                break;
            }
        }

        return foundDollar;
    }

    /**
     * True only for a value of several pieces in which some deferred '#' piece resolved to EL
     * functions; getELAttributeEmitString then builds piece-by-piece text instead of one
     * expression.
     */
    public static boolean isItCompositeWithFunction(ArrayList pieces) {

        if (pieces == null || pieces.size() == 1) {
            return false;
        }

        boolean foundComposite = false;
        for (int i = 0; i < pieces.size(); i++) {
            JspAttributeValuePiece javp = (JspAttributeValuePiece) pieces.get(i);
            if (javp.isELPiece() &&
                javp.isDeferredSyntax() &&
                javp.isElFunction()) {
                foundComposite = true;
                break;
            }
        }

        return foundComposite;
    }

    public static boolean hasEscapingText(JspParseState st) {
        // Reports whether any piece from the last parse was flagged as coming from an escaped EL
        // opener.
        if (st.attributeValueElPieces != null) {
            for (int i = 0; i < st.attributeValueElPieces.size(); i++) {
                JspAttributeValuePiece j =
                    (JspAttributeValuePiece) st.attributeValueElPieces.get(i);
                if (j.isEscapingText())
                    return true;
            }
        }
        return false;
    }

    public static boolean hasProcessedELType(JspParseState st, int type) {
        // Scans every piece rather than stopping at the first hit; type selects any EL, only '$'
        // pieces, or only '#' pieces, using the constants below.
        boolean foundEL = false;
          if (st.attributeValueElPieces != null) {
            for (int i = 0; i < st.attributeValueElPieces.size(); i++) {
                JspAttributeValuePiece j =
                    (JspAttributeValuePiece) st.attributeValueElPieces.get(i);
                if (j.isELPiece() && (type == ELTYPEANY ||
                                    (type == ELTYPEDOLLAR && !j.isDeferredSyntax()) ||
                                    (type == ELTYPEPOUND && j.isDeferredSyntax())))
                    foundEL = true;
            }
          }
          return foundEL;
      }


  /**
   * Selectors for hasProcessedELType: any expression, immediate '$' only, or deferred '#' only.
   */
  public static final int ELTYPEANY = 0;
  public static final int ELTYPEDOLLAR = 1;
  public static final int ELTYPEPOUND = 2;



  private static boolean hasELWithCreation (JspParseState st,
                                            String str,
                                            OpenJspAVInfo avInfo)
    throws JspParseException
  {
      // The attribute descriptor decides which kinds of EL the attribute accepts.
      OpenJspAVDesc desc = avInfo.desc;

      /*
       * Parses the attribute value into EL pieces and checks that the
       * kinds of EL found are allowed for this attribute.
       */
      boolean dollarELPresent = false;
      boolean  poundELPresent = false;

      // A cheap pre-check. It ignores escapes and whether '#' is enabled, so the parse still
      // decides; if the only opener is escaped, no EL piece is found and the result is false.
      if ( str.indexOf("${") != -1  ||  str.indexOf("#{")  != -1 )
      {
          parseELInAttributeValue (st, new StringBuffer(str), avInfo);

          dollarELPresent = JspUtils.hasProcessedELType(st, ELTYPEDOLLAR);
          poundELPresent  = JspUtils.hasProcessedELType(st, ELTYPEPOUND);

          // '$' EL needs an attribute that accepts request-time values.
          if (dollarELPresent && !desc.canbeRequestTime()) {
              if (st.throwParseException(new JspParseException
                                      (st, MessageFormat.format
                                       (msgs.getString("el_in_nonrtexpr"), desc.name))))
              {
                  return false;
              }
          }

          // '#' in a non-deferred attribute is an error only when the descriptor's JSP version is
          // at least 2.1; a version such as "2.0" parses to 2.0 and is let through. A null version
          // also skips the check.
          if (poundELPresent && !desc.isDeferred()) {
              String jspVersion = avInfo.desc.getJspVersion();
              if (jspVersion != null && (JspUtils.isVersionGreaterThanOrEquals(jspVersion, 2.1))) {
                  if (st.throwParseException(new JspParseException
                                             (st, MessageFormat.format
                                              (msgs.getString("deferred_in_nondeferred_attr_val"), desc.name))))
                  {
                      return false;
                  }
              }
          }

          // One value may not mix immediate and deferred expressions.
          if (poundELPresent && dollarELPresent ) {
              if (st.throwParseException(new JspParseException
                                      (st, MessageFormat.format
                                       (msgs.getString("mixing_el_types"), desc.name))))
              {
                  return false;
              }
          }

          // Stored on the attribute info so later emit steps know the value carries deferred
          // syntax.
          avInfo.setHasPoundEL(poundELPresent);
      }

      return (dollarELPresent || poundELPresent);
  }


  /**
   * Test whether # EL evaluation is on
   * @param st  the parse state block
   * @return true if # EL evaluation is on false otherwise
   */
  public static boolean isPoundELEvaluationOn(JspParseState st) {
      // '#' needs both EL enabled and deferred syntax not treated as a literal, so it is on only
      // when '$' EL is on too.
      return !st.parms.deferredSyntaxAllowedAsLiteral && !st.parms.elIgnored;
  }


  /**
   * Test whether EL evaluation is on for $ | # expressions.
   * @param st  the parse state block
   * @return true if EL evaluation is on false otherwise
   */
  public static boolean isELEvaluationOn(JspParseState st) {
      return !st.parms.elIgnored;
  }

  /**
   * Test whether EL evaluation is on and the value contains
   * EL expressions.
   *
   * @param val   A value to scan for an EL String
   * @return true if EL is supported and found false otherwise
   */
  public static boolean processELAttribute(JspParseState st, String val, OpenJspAVInfo avInfo)
      throws JspParseException {
      // When EL is ignored the short-circuit skips parsing entirely, so st.attributeValueElPieces
      // is not touched by this call.
      return isELEvaluationOn(st) && hasELWithCreation(st, val, avInfo);
  }



  public static StringBuffer getELMixedText (OpenJspAVInfo avinfo)
  {

      // Pieces with functions are evaluated with their function mapper
      StringBuffer sb = new StringBuffer();
      // Builds one Java concatenation: EL pieces become evaluation calls (with their mapper index
      // when they are function pieces), and text pieces become quoted literals printed as they
      // are. A '+' follows every piece.
      for (int i = 0; i < avinfo.stringValueElPieces.size(); i++) {
          JspAttributeValuePiece avp = (JspAttributeValuePiece)avinfo.stringValueElPieces.get(i);
          if (avp.isELPiece()) {
              if (avp.isElFunction())
                  sb.append(evstr1+"\""+avp.getPiece()+"\""+
                                  evstr3+avp.elFunctionNum+evstr4+"+");
              else
                  sb.append(evstr1+"\""+avp.getPiece()+"\""+
                          evstr2+"+");
          } else {
              sb.append("\""+avp.getPiece()+"\"+");
          }
      }

      // Removes the '+' left after the last piece. Example: text "a" then "${x}" gives "\"a\"+"
      // followed by the evaluation call for "\"${x}\"" ending in a null mapper.
      sb.setLength(sb.length()-1);
      return sb;
  }

    public static String getELAttributeEmitString (JspEmitState st,
                                                   OpenJspAVInfo avinfo,
                                                   boolean needQuote)
    {
        // EL is emitted only when the page has EL enabled and this particular value was found to
        // contain some.
        boolean evaluateEL = isELEvaluationOn(st.parseState) &&
                             avinfo.attributeValueHasEL();
        return getELAttributeEmitString (evaluateEL, avinfo, needQuote);
    }



  public static String getELAttributeEmitString (boolean evaluateEL,
                                                   OpenJspAVInfo avinfo,
                                                   boolean needQuote)
  {
      String result = null;
      // Returns null when EL is not evaluated, so callers must supply the literal form themselves.
      if (evaluateEL)
      {
          // A single expression, or deferred-only text without function composites, is evaluated
          // as one whole via avinfo.getExpression().
          if (!isItMixed (avinfo.stringValueElPieces) &&
              !isItCompositeWithFunction (avinfo.stringValueElPieces))
          {
              String end = null;
              // When the only piece is a function call, its mapper index is printed so the runtime
              // can resolve the function; otherwise the null-mapper ending is used.
              if (avinfo.stringValueElPieces.size() == 1 &&
                  ((JspAttributeValuePiece)
                    avinfo.stringValueElPieces.get(0)).isElFunction()) {
                  end = evstr3 + ((JspAttributeValuePiece)
                                  avinfo.stringValueElPieces.get(0)).elFunctionNum +
                    evstr4;
              }
              else end = evstr2;
              // needQuote wraps the expression in quotes for callers whose expression text is not
              // already a Java string literal.
              if (needQuote) {
                  result = evstr1 + "\""+avinfo.getExpression()+"\"" + end;
              } else
              {
                  result = evstr1 + avinfo.getExpression() + end;
              }

          } else {
              StringBuffer elMixedText = getELMixedText(avinfo);
              result = elMixedText.toString();
          }
      }
      return result;
  }

  protected static FunctionInfo getFunctionInfo(JspParseState st,
                                              JspDirectiveTaglibInfo dtli,
                                              String fName) throws JspParseException {
      // Linear search by exact name over the taglib's declared functions; null when none matches.
      FunctionInfo[] functionList = dtli.rtTagLibObj.getFunctions();
      String name = null;

      for (int i = 0; i < functionList.length; i++) {
          name = functionList[i].getName();
          if (name.equals(fName)){
              return functionList[i];
          }
      }
      return null;
  }

  /**
   * Returns the index in st.elFunctionsUsed of a set of resolved functions covering every call in
   * str, or -1 if there are none or an error stopped processing. str must still carry its
   * two-character opener and closing brace, which are cut off. String literals are removed so
   * ${'foo(name)'} is not read as a call.
   */
  protected static int setFunctionInfo(JspParseState st, String str)  throws JspParseException{
      /*
       * Resolve the EL functions used in the expression and register
       * the set of them, returning its index.
       */

      int functionMappingNum = -1;
      String funcName = null, elFunctionPrefix = null, prefixValue = null;
      int colonIdx = -1;
      JspDirectiveTaglibInfo jdti = null;
      String key = null;

      // grab just the text inside ${ ... } with string literals removed,
      // so that text like ${'foo(name)'} is not taken as a function call
      String strippedExprString = stripStringLiterals(str.substring(2, str.length()-1));
      Hashtable funcs = obtainAllFuncsInExpr(st, strippedExprString);

      // No call found: the piece is not a function piece and no mapper is needed.
      if (funcs == null || funcs.size() == 0) {
          return -1;
      }

      // An earlier registered set that already contains every key is reused, so repeated calls to
      // the same functions share one mapper index.
      functionMappingNum = functionSetSeen(st, funcs);
      if (functionMappingNum != -1) {
          return functionMappingNum;
      }

      for (Enumeration e = funcs.keys() ; e.hasMoreElements() ;) {
          key = (String) e.nextElement();
          colonIdx = key.indexOf(":");
          elFunctionPrefix = key.substring(0, colonIdx);
          // Key layouts differ by source style. In XML source a key is prefix:namespace:name, and
          // lastIndexOf finds the name so the namespace may itself contain colons. Example:
          // "f:urn:x:len" gives prefix "f", namespace "urn:x", name "len". In standard syntax a
          // key is prefix:name.
          if (st.curXmlSrcElem != null) {
              prefixValue = key.substring(colonIdx+1, key.lastIndexOf(":"));
              funcName = key.substring(key.lastIndexOf(":")+1, key.length());

          }  else {
              funcName = key.substring(colonIdx+1, key.length());
              prefixValue = null;
          }
          // XML source looks up the taglib by namespace, standard syntax by prefix.
          if (st.curXmlSrcElem != null)
              jdti = (JspDirectiveTaglibInfo) st.jspDirectiveTaglibInfoTable.get(prefixValue);
          else
              jdti = (JspDirectiveTaglibInfo) st.jspDirectiveTaglibInfoTable.get(elFunctionPrefix);

          // A standard-syntax element inside an XML document may use a prefix declared on an
          // enclosing XML element; that prefix is resolved to a namespace through the previous XML
          // element and looked up again.
          if ((jdti == null) && (st.curXmlSrcElem == null) &&  (st.prevXmlSrcElem != null)) {
              prefixValue = ((XMLElement)st.prevXmlSrcElem).resolveNamespacePrefix(elFunctionPrefix);
              if (prefixValue != null) {
                  jdti = (JspDirectiveTaglibInfo) st.jspDirectiveTaglibInfoTable.get(prefixValue);
              }
          }

          // look for the function info; report an error if either the
          // taglib or the function does not exist
          FunctionInfo fInfo = null;
          if (jdti != null) {
              fInfo = getFunctionInfo(st, jdti, funcName);

              if (fInfo == null) {
                  // "#default" marks a function written without prefix, so the message shows just
                  // its name.
                  String f = elFunctionPrefix.equals("#default") ?
                    funcName : elFunctionPrefix + ":" + funcName;
                  String v = null;
                  if (st.curXmlSrcElem != null) {
                      v = prefixValue;
                  } else {
                      // The message names where the function was looked for: the namespace in XML
                      // source, otherwise the taglib's tag directory or URI.
                      v = jdti.isTagDir() ? jdti.getTagDir() : jdti.uri;
                  }
                  if (st.throwParseException(new JspParseException
                                          (st,  MessageFormat.format (msgs.getString("unknown_function"), f, v))))
                  {
                      return -1;
                  }
              }

              // A function info of this subtype carries a stored error, which is reported as the
              // parse error message.
              if (fInfo instanceof OracleFunctionInfo) {
                  if (st.throwParseException(new JspParseException
                                          (st,  MessageFormat.format(msgs.getString("invalid_function_use"),
                                                                     (((OracleFunctionInfo)
                                                                       fInfo).getErrMsg()).toString())))) {
                      return -1;
                  }
              }

              // The key's value changes from the key string to its FunctionInfo, so the registered
              // set maps each key to what generated code needs.
              if (fInfo != null)
                  funcs.put(key, fInfo);
          } else {
              // No taglib for the prefix: reported with the bare name for unprefixed functions,
              // otherwise prefix:name.
              if (st.throwParseException(new JspParseException (st,
                                                               MessageFormat.format(msgs.getString("func_bad_prefix_no_default_ns"),
                                                                                    (elFunctionPrefix.equals("#default")) ? funcName :
                                                                                    (elFunctionPrefix + ":" + funcName)))))
              {
                  return -1;
              }
          }
      } // for loop

      // The counter is pre-incremented and used as the insert position, so it must stay equal to
      // the index of the last registered set; functionSetSeen returns positions in this same list.
      st.elFunctionsUsed.add(++st.elFunctionCounter, funcs);
      return st.elFunctionCounter;
  }

    /**
     * Checks whether the text before an open parenthesis ends in a
     * function name, optionally with a prefix.
     *
     * @return the start index of the (prefixed) function name, or -1 if
     *         there is no valid function name
     */
    private static int containsValidFunction(JspParseState st, String expr) {
        String prefix = null;
        String fname = null;
        boolean charFound = false;
        // expr is the text before a '('. start is the last character that cannot belong to a Java
        // identifier, so everything after it is the candidate name.
        int start = previousNonAllowedChar(expr);
        // The character right before '(' is not an identifier char, as in "(a+b)" or "x+(", so no
        // function is named here; an empty expr also lands here with start -1.
        if (start == (expr.length()-1)){
            return -1;
        }

        // A colon at index 0 is not taken as a prefix separator.
        if (start > 0) {
            if (expr.charAt(start) == ':')
                charFound = true;
        }

        // Found the colon, get the function name, then the start of the
        // prefix before the colon.
        // In XML style src allow prefix to be blank, use the text as is.
        if (charFound) {
            // Example: "x + fn:len" finds ':' at 6, takes "len" as name, and the prefix scan over
            // "x + fn" stops at the blank at 3, so 4 is returned and the caller cuts "fn:len".
            fname = expr.substring(start+1, expr.length());
            start = previousNonAllowedChar(expr.substring(0, start));
        } else {
            // Outside XML source a function must carry a prefix.
            if (st.curXmlSrcElem == null) {
                return -1;
            } else {
                fname = expr;
            }
        }
        // Names starting with a digit, such as "2x", are rejected.
        if (!Character.isJavaIdentifierStart(fname.charAt(0)))
            return -1;

        // EL operators written like calls, such as not(a) or empty(x), are not functions.
        for (int i = 0; i < elReservedWords.length; i++) {
            if ((elReservedWords[i]).equals(fname))
                return -1;
        }

        return (start + 1);  // start of the prefix or function name
    }


    private static String stripStringLiterals(String text) {
        // The pre-check also fires on blanks and backslashes; only then is the full pass paid for.
        return (needToStripStringLiterals(text)) ?
          proceedWithStripStringLiterals(text) : text;
    }


    private static boolean needToStripStringLiterals(String text) {
        return (text.contains("'") || text.contains("\"") ||
                text.contains(" ") || text.contains("\\"));
    }

    private static String proceedWithStripStringLiterals(String text) {
        // Quoted literals are removed together with their quote marks, and backslashes are
        // consumed while the character they escape is kept outside literals. Example: fn:f('g(1)')
        // becomes fn:f(), so the '(' inside the literal is not seen as a call.
        StringBuilder sb = new StringBuilder();
        int max = text.length();
        boolean escape = false;
        char quote = ' ';
        boolean origQuoteEscaped = false; // was start of qoute escaped?
        boolean lookingForEndQuote = false;

        // Keeps only the chars outside of literal quotes (" or ').
        for (int i=0; i<max; ++i) {
            char ch = text.charAt(i);

            // Starting the hunt for the end of the quotation marks

            if ( ! lookingForEndQuote && (ch == '\'' || ch == '"')) {
                lookingForEndQuote = true;
                quote = ch;
                if (escape) {
                    origQuoteEscaped = true;
                }
            }

            // Found the end, but make sure its not escaped -- compare if both
            // are true or both false.
            else
            if (lookingForEndQuote && ch == quote && (escape == origQuoteEscaped)) {
                lookingForEndQuote = false;
            }

            // Normal char, act according to quote following rule
            else
            if (!escape) {
                if (ch == '\\') {
                    escape = true;
                } else {
                    if (!lookingForEndQuote) {
                        sb.append(ch);
                    }
                    escape = false; //reset escape test
                }
            } else { // escaped
                if (!lookingForEndQuote) {
                    sb.append(ch);
                }
                escape = false;
            }
        }

        return sb.toString();
    }



    private static int previousNonAllowedChar(String str) {
        // Walks back over identifier characters; -1 means the whole string is identifier chars,
        // including the empty string.
        int pos = str.length()-1;
        while (pos > -1 && Character.isJavaIdentifierPart(str.charAt(pos))) {
            pos-- ;
        }
        return pos;
    }

    /**
     * EL keywords and literals that can never be function names.
     */
    private static final String[] elReservedWords  = {
        "and","div","empty","eq","false","ge","gt","instanceof",
        "le","lt","mod","ne","not","null","or","true" };


    /**
     * Each '(' is examined with the text before it, and the search then restarts just after that
     * '(', so nested calls such as f:a(f:b(1)) yield both f:a and f:b. Keys go into a Hashtable,
     * so repeated calls collapse into one entry.
     */
    private static Hashtable obtainAllFuncsInExpr(JspParseState st, String str)  {
        Hashtable funcs = new Hashtable();
        String prefixAndName = null;
        int openPIdx = str.indexOf("(");
        String elFunctionPrefix = null;
        int startPos = 0;
        while (openPIdx > -1) {
            prefixAndName = str.substring(0, openPIdx);
            int colonIdx = -1;
            int funcStart = -1;
            if (prefixAndName != null) {
                colonIdx = prefixAndName.indexOf(":");
                funcStart = containsValidFunction(st, prefixAndName);
            }

            // funcStart marks where the (prefixed) name begins, so any leading operators or
            // arguments are cut off.
            if (funcStart != -1) {
                // advance to the start of the function call, pref name
                prefixAndName = prefixAndName.substring(funcStart,
                                                        prefixAndName.length());
                colonIdx = prefixAndName.indexOf(":");
                // An unprefixed name, which can only pass in XML source, gets the "#default"
                // prefix and a leading ':' to keep the prefix:name shape.
                if (prefixAndName.indexOf(":") == -1) {
                    elFunctionPrefix = "#default";
                    prefixAndName = ":" + prefixAndName;
                } else {
                    elFunctionPrefix = prefixAndName.substring
                        (0, prefixAndName.indexOf(":"));
                }
                // In XML source the namespace of the prefix is inserted as the middle part, giving
                // prefix:namespace:name, the layout setFunctionInfo splits with first and last
                // colon.
                if (st.curXmlSrcElem != null) {
                    String prefixValue = null;
                    prefixValue = ((XMLElement)st.curXmlSrcElem).resolveNamespacePrefix(elFunctionPrefix);
                    if (colonIdx != -1)
                        prefixAndName = elFunctionPrefix+":"+prefixValue+
                            prefixAndName.substring(colonIdx,
                                                    prefixAndName.length());
                    else
                        prefixAndName = elFunctionPrefix+":"+prefixValue+prefixAndName;
                }
                funcs.put(prefixAndName, prefixAndName);
                // Only the text after the '(' remains, so later names are found relative to the
                // shortened string.
                str = str.substring(openPIdx+1, str.length());
                //advance past "("
                openPIdx = str.indexOf("(");
            } else  {
                // cut the original to reduce search
                str = str.substring(openPIdx+1, str.length());
                // try the next
                openPIdx = str.indexOf("(");
            }
        }
        return funcs;
    }


    public static int functionSetSeen(JspParseState st, Hashtable funcs) {
        Hashtable h;
        Enumeration f;
        boolean matched;
        int i;
        String fkey;

        // The first earlier set holding every requested key matches; a set with extra functions
        // still matches because only containment is tested, not equality.
        for (i = 0; i < st.elFunctionsUsed.size(); i++) {
            h = (Hashtable) st.elFunctionsUsed.get(i);
            f = funcs.keys();
            matched = true;
            while(f.hasMoreElements()) {
                fkey = (String) f.nextElement();
                if (!h.containsKey(fkey)) {
                    matched = false;
                    break;
                }
            }
            if (matched)
                return i;
        }
        return -1;
    }

  public static boolean allowNonTaglibNamespace(JspParseState st,
                                                String originalUri) {
      if (originalUri == null) return false;
      // Non-taglib namespaces are tolerated only in XML-syntax source, and only for URIs outside
      // the urn:jsptld scheme; a null URI is never allowed.
      if (st.parms.xmlStyleSrc &&
          !originalUri.startsWith("urn:jsptld")) {
          return true;
      } else {
          return false;
      }
  }

  public static String getterMethod(String attrName) {
    // Only the first character is uppercased: "foo" gives "getFoo" and "URL" stays "getURL". An
    // empty name throws ArrayIndexOutOfBoundsException.
    char[] charArr = attrName.toCharArray();
    charArr[0] = Character.toUpperCase(charArr[0]);
    return "get" + new String(charArr);
  }

  public static String setterMethod(String attrName) {
    // Same capitalization rule as getterMethod with a "set" prefix.
    char[] charArr = attrName.toCharArray();
    charArr[0] = Character.toUpperCase(charArr[0]);
    return "set" + new String(charArr);
  }

  /*
   * Checks whether an included page should be treated as an xml
   * file: the matching jsp config property group decides if there is one,
   * otherwise the .jspx/.tagx extension.
   */
  static public boolean determineIsIncludedPageXML(JspParseState st,
                                                          String includedPage) {
    // A configured value wins even when it is false, so "a.jspx" in a group that sets is-xml to
    // false is not treated as XML.
    Boolean temp = doesPageHaveXMLConfigValue(st.parms.jspConfig, includedPage);
    if (temp != null) {
      return temp.booleanValue();
    } else {
      return includedPage.endsWith(".jspx") ||
               includedPage.endsWith(".tagx");
    }
  }

 /**
  * Method that determines if the XML value is specified for this page
  * by the best matching jsp config property group; null if no group
  * matches or the group does not set is-xml.
  */
  static public Boolean doesPageHaveXMLConfigValue(JspConfigDescriptor config, String includedPage) {

      // Only the first returned group counts; getJspPropertyGroups puts the group with the longer
      // match in front.
      List matches = JspUtils.getJspPropertyGroups(includedPage, config, false);

      if (matches == null || !(matches.size() > 0)) {
        return null;
      }

      JspConfigDescriptor.JspPropertyGroup
        propgroup =
        (JspConfigDescriptor.JspPropertyGroup)matches.get(0);

      if (propgroup != null) {
        // The group's isXML field is returned as is, so an unset value passes through as null and
        // the caller falls back to the file extension.
        return propgroup.isXML;
      }
      else return null;


    }

 /**
  * Method to obtain jsp property groups
  * <p>
  * The order of precedence for applying a property group to a resource is as follows:
  * <ol>
  *     <li> Grab all jsp-property-groups that are mapped to the resource
  *
  *     <li> If a group has a longer matching url pattern than the first
  *          group found so far, it is placed at the front
  *
  *     <li> Otherwise groups keep the order in which they appeared in
  *          the descriptor
  * </ol>
  */
public static ArrayList getJspPropertyGroups(String requestPage,  JspConfigDescriptor config, boolean all) {

        // Null, rather than an empty list, means there is no config or it defines no property
        // groups; callers test for both.
        if (config == null) {
            return null;
        }

        if (!config.isJspPropertyGroupDefined()) {
            return null;
        }

        ArrayList<JspConfigDescriptor.JspPropertyGroup> matches = new java.util.ArrayList<>();

        boolean endsWithSlash = false;
        String originalPath = requestPage;
        String path = requestPage;

	    // We want to handle paths ending with multiple
	    // '/' as well.

	    while (path.charAt(path.length() - 1) == '/') {
		    // Strips every trailing slash, so "/a//" becomes "/a"; the loop stops on an empty path
		    // so "/" does not index below zero.
		    path = path.substring(0, path.length() - 1);
            endsWithSlash = true;

		    if (path.length() == 0) {
                break;
            }
		}

        boolean USE_CTS_PATH_INFO = true;

        if (config != null) {
            for (JspConfigDescriptor.JspPropertyGroup prop : config.getProperties()) {
                // Matching uses the request path exactly as passed in.
                if (prop.match(requestPage)) {
                    // A new group is compared only with the current front group. It goes first if
                    // its matching pattern is strictly longer, otherwise it is appended: with a
                    // front match of length 5, a length-8 match goes first, while an equal length
                    // is appended in descriptor order.
                    if (matches.size() > 0) { // last was valid
                        String urlPattern =
                            matches.get(0).longestMatchingUrl(requestPage);

                        // if this group has a longer matching url pattern,
                        // put it in front
                        String urlPattern2 = prop.longestMatchingUrl(requestPage);
                        if (urlPattern2.length() > urlPattern.length())
                            matches.add(0, prop);
                        else
                            matches.add(prop);
                    } else {
                        matches.add(prop);
                    }
                }
            }
        }

        return matches;

    }

    public static String getPageEncoding (String requestPage, JspConfigDescriptor config) {
        // Null or empty paths, or no config, mean "no configured encoding".
        if (config == null
            || requestPage == null
            || requestPage.equals("")) {
            return null;
        }

        List matches = JspUtils.getJspPropertyGroups(requestPage, config, false);

        if (matches == null || !(matches.size() > 0)) {
            return null;
        }

        JspConfigDescriptor.JspPropertyGroup propgroup = (JspConfigDescriptor.JspPropertyGroup)matches.get(0);

        if (propgroup != null) {
          // An empty pageEncoding on the front group counts as unset and returns null; a later
          // group's encoding is not consulted.
          if (!propgroup.pageEncoding.equals("")) {
              return propgroup.pageEncoding;
          }
          else {
              return null;
          }
        }
        else return null;
    }

  /**
   * Returns the Java source of a constructor call that recreates the
   * given TagAttributeInfo.
   */
  public static String getAttrInfoString (TagAttributeInfo attrInfo)
  {
      // Prints Java source for a constructor call that rebuilds the attribute info at run time;
      // string values are placed inside quotes as they are and booleans print as true/false.
      return
          "new TagAttributeInfo(\"" +
          attrInfo.getName() + "\"," +
          attrInfo.isRequired() + ",\"" +
          attrInfo.getTypeName() + "\"," +
          attrInfo.canBeRequestTime() + "," +
          attrInfo.isFragment() + ",\"" +
          attrInfo.getDescription()+"\"," +
          attrInfo.isDeferredValue()+"," +
          attrInfo.isDeferredMethod()+","+
          "\"" + attrInfo.getExpectedTypeName()+"\",\"" +
          attrInfo.getMethodSignature()+"\")";
  }





  public static String getVarInfoString (TagVariableInfo varInfo)
  {
      String nameGiven = null;
      String nameFromAttr = null;

      nameGiven = varInfo.getNameGiven();
      nameFromAttr = varInfo.getNameFromAttribute();

      // Quotes are added only to non-null names, so a missing name is printed as the bare null
      // literal rather than the string "null".
      if (nameGiven != null)
      {
          nameGiven = "\"" + nameGiven + "\"";
      }
      if (nameFromAttr != null)
      {
          nameFromAttr = "\"" + nameFromAttr + "\"";
      }

      return
          "new TagVariableInfo(" +
          nameGiven + "," +
          nameFromAttr + "," +
          "\"" +varInfo.getClassName() + "\"," +
          varInfo.getDeclare() + "," +
          varInfo.getScope() + ")";
  }



  public static String convertToXMLViewValue(String str) {
      // Rewrites backslashes before each ${ for the XML view. An even count means the backslashes
      // are literal, so they are emitted inside an EL string ${'...'} and the following EL stays
      // live. An odd count escapes the EL and leaves count/2 plus one backslashes before the ${.
      // Example: two backslashes before ${x} become ${'..'} holding both, then ${x}; three become
      // two backslashes then ${x}.
      int startIndex = 0;
      int slashCount = 0;
      int elIndex = str.indexOf("${");
      int currIndex = elIndex - 1;
      if (elIndex == -1) {
          return str;
      }

      StringBuilder xmlViewStrBuf = new StringBuilder();
      while (elIndex != -1) {
        
        // Backslashes are counted only back to startIndex, which is the previous ${, so they never
        // reach into an earlier segment.
        while (currIndex >= startIndex && str.charAt(currIndex) == '\\') {
          slashCount++;
          currIndex--;
        }
        xmlViewStrBuf.append(str.substring(startIndex, elIndex-slashCount));
        if (slashCount != 0) {
          if (slashCount%2 == 0) {
            xmlViewStrBuf.append("${'");
            for (int i=0; i<slashCount; i++) {
              xmlViewStrBuf.append("\\"); 
            }
            xmlViewStrBuf.append("'}");
          }
          else {
            slashCount = slashCount/2;
            for (int i=0; i<slashCount; i++) {
              xmlViewStrBuf.append("\\");
            }
            xmlViewStrBuf.append("\\");
          }
        }
        // The next segment starts at this ${, so the EL text itself is copied unchanged with the
        // following segment.
        startIndex = elIndex;
        slashCount = 0;
        elIndex = str.indexOf("${", elIndex+1);
        currIndex = elIndex - 1;
      }
      
      xmlViewStrBuf.append(str.substring(startIndex));
      return xmlViewStrBuf.toString();
  }
  
  protected static void setJspIdInXMLView(JspParseState st, Element e, JspParseTag tag) {
     // Uses the tag's own id rather than the running counter.
     setJspIdInXMLView(st, e, tag, false);
  }
  
  protected static void setJspIdInXMLView(JspParseState st, Element e, JspParseTag tag, boolean bumpupId) {
    // The jsp:id attribute is written in the JSP namespace with the document's current JSP prefix.
    // With bumpupId the value comes from st.getXMLViewJspIdCount(), otherwise from the tag's own
    // XML-view id.
    String prefix = st.getJspIdPrefix();
    if (bumpupId) {
      int id = st.getXMLViewJspIdCount();
      e.setAttributeNS(JspParseState.JSP_NS, prefix + ":id", Integer.toString(id));
    }
    else {
      e.setAttributeNS(JspParseState.JSP_NS, prefix + ":id", Integer.toString(tag.getXMLViewJspId(st)));
    }
  }
  
  protected static Element createXMLViewStdJspElement(JspParseState st, JspParseTag tag, String suffix) {
    // Convenience overloads: no text child and the tag's own id.
    return createXMLViewStdJspElement(st, tag, suffix, null, false);
  }
  
  protected static Element createXMLViewStdJspElement(JspParseState st, JspParseTag tag, String suffix, Text text) { 
    return createXMLViewStdJspElement(st, tag, suffix, text, false);
  }
   
  protected static Element createXMLViewStdJspElement(JspParseState st, JspParseTag tag, String suffix, Text text, boolean bumpupId) {
    String prefix = null;
    
    if (tag.xmlSrcElem == null) {
      prefix = "jsp:";
    }
    else {
      prefix = tag.xmlSrcElem.getPrefix();
      if (prefix == null) {
        prefix = "";
      }
      else { 
        prefix = prefix+":";
      }
    } 
    String xmlDecl = prefix + suffix;
    Element e =  st.xvd.createElementNS(JspParseState.JSP_NS, xmlDecl);
    setJspIdInXMLView(st, e, tag, bumpupId);
  
    // Optional text content is attached as the element's only child.
    if (text != null) {
      e.appendChild(text);
    }
  
    return e;  
  }
  
  public static boolean isVersionGreaterThanOrEquals(String strVersion, double dVersion) throws NumberFormatException {
      // Compares as a decimal number, so "2.10" equals 2.1 and "2.0" is below it; a value with two
      // dots such as "2.1.1" throws NumberFormatException to the caller.
      double version = Double.parseDouble(strVersion);
      return version >= dVersion ? true : false;
  }
  
  /**
   * File names of tag-library jars, matched by exact name and filled once in the static block
   * below.
   */
  public final static HashSet<String> EXCLUDED_CONTAINER_TAGLIB_JARS =
    new HashSet<String>();

  static {
    EXCLUDED_CONTAINER_TAGLIB_JARS.add("standard.jar");
    EXCLUDED_CONTAINER_TAGLIB_JARS.add("jstl.jar");
    EXCLUDED_CONTAINER_TAGLIB_JARS.add("jsf-impl.jar");
  }
  
  public final static String CONTAINER_DEFAULT_JSTLAPI_JARNAME = 
    "jstl-api-1_2.jar";
  public final static String CONTAINER_DEFAULT_JSTLRI_JARNAME = 
    "jstl-ri-1_2.jar";
  public final static String CONTAINER_DEFAULT_JSFAPI_JARNAME = 
    "jsf-api.jar";
  public final static String CONTAINER_DEFAULT_JSFRI_JARNAME = 
      "jsf-ri.jar";
  
  
  // type 1 selects the API jar, anything else the RI jar
  public static String getJSTLJarName(int type) {
    // With no install home configured a relative lib directory is used; otherwise the path lies
    // under the install home. Only the literal part has its '/' replaced by the platform
    // separator, and the home value is used as given. Type 1 selects the API jar, any other value
    // the implementation jar.
    String base = (Jsp2JavaParms.ORACLE_HOME == null) ? "../../lib/".replace('/', File.separatorChar) : 
          Jsp2JavaParms.ORACLE_HOME+"/lib/java/shared/oracle.jstl/1.2/".replace('/', File.separatorChar); 
    if(type == 1)
      return base + CONTAINER_DEFAULT_JSTLAPI_JARNAME;
    else
      return base + CONTAINER_DEFAULT_JSTLRI_JARNAME;    
  }
  
  // api 1 selects the API jar, anything else the RI jar
  public static String getJSFJarName(int api) {
    // Same layout rule as getJSTLJarName, choosing between the API and implementation jars of the
    // faces library.
    String base = (Jsp2JavaParms.ORACLE_HOME == null) ? "../../lib/java/shared/oracle.jsf/1.2/".replace('/', File.separatorChar) : 
            Jsp2JavaParms.ORACLE_HOME + "/lib/java/shared/oracle.jsf/1.2/".replace('/', File.separatorChar);
    if(api == 1)
        return base + CONTAINER_DEFAULT_JSFAPI_JARNAME;
    else
        return base + CONTAINER_DEFAULT_JSFRI_JARNAME;
  }
  
  /*
   * The specification for the contentType attribute is as follows (BNF):
   * contentType=[type/subtype]; charset=[encoding]
   *
   * Determines the content type to use and, for application/* content
   * types without a charset, the encoding to use for the output.
   *
   * @return {content type, encoding used}
   */
  
  public static String[] getContentTypeAndEncodingUsed(JspParseState st, JspParseTagFile srcRoot) {
    
    String ct = null;
    String resEncoding = null;
    String encodingUsed = null;
    String justContentType = null;
    
    // ct and the returned content type come straight from the page directive when it gives both
    // type and charset. The second array element stays null unless the encoding must be applied
    // without appearing in the header.
    ct = st.getDirectiveAttrValue("page", "contentType");
    if (ct != null) {
      justContentType = JspUtils.extractContentType(ct);
      resEncoding = JspUtils.extractEncoding(ct);
    }

    // If page directive does not exist or encoding is missing
    if (ct == null
          || ct.length() == 0
          || ((ct != null) && resEncoding == null)) { 
      
      // Standard-syntax source picks the first available of byte-order mark, pageEncoding, config
      // encoding and default charset. Example: no contentType and pageEncoding "ISO-8859-1" give
      // "text/html;charset=ISO-8859-1".
      if (srcRoot.xmlSrcElem == null) {
        
        if (srcRoot.BOMEncoding != null) {
          resEncoding = srcRoot.BOMEncoding;
        } else if (srcRoot.pageEncoding != null) {
          resEncoding = srcRoot.pageEncoding;
        } else if (srcRoot.configEncoding != null) {
          resEncoding = srcRoot.configEncoding;
        } else if (srcRoot.defaultCharSet != null) { 
          resEncoding = srcRoot.defaultCharSet;
        }
        
        if (justContentType == null) {
          justContentType = "text/html";
        }
      }
      else {
        // XML source uses UTF-8 and, with no directive, text/xml.
        resEncoding = "UTF-8"; // default for xml source is always UTF-8
       
        if (justContentType == null) {
          justContentType = "text/xml";
        }
      }
      
      if (!justContentType.startsWith("application/")) {
        
        if (resEncoding != null) { 
          ct = justContentType + ";charset=" + resEncoding;
        }
        else {
          ct = justContentType;
        }
                                
      } 
      else {

        // For binary content (application/*) the charset is not added to
        // the content type, but output chars are encoded with it.
        if (resEncoding != null) { 
          encodingUsed = resEncoding;
        } 
      } 
    }  
    return new String[] {ct, encodingUsed};
  }
  
  /**
   * Evaluate the given expression as a String if hasEl is set,
   * otherwise return the expression unchanged.
   *
   * @param fnMapper function mapper for the expression (null if none)
   * @param pCtx pointer to the page context
   * @param expr the expression to parse
   * @param hasEl flag to say if the expr has an EL expression
   *
   * @return A String containing the value of the expression.
   *
   * @exception ELException when the value is malformed
 */
public static String ExprValue(FunctionMapper fnMapper,
                               PageContext pCtx, 
                               String expr, 
                               boolean hasEl) throws ELException {
    // The evaluated result is cast to String, and any EL failure reaches the caller as
    // ELException; without EL the expression text is returned as is.
    if (hasEl) {
        return (String) OracleUnifiedELRuntime.evaluateValueExpression(expr, String.class, pCtx, fnMapper);
    } else
      return expr;
  }

  /**
   * Convert a String value to an Object of the given class; an empty
   * value is taken as "0" for non-String types.
   *
   */

  public static Object StringToType(String value, Class type) 
  {
    // String and Object take the value as is. For other types an empty value is read as "0", so
    // char gives '0', boolean gives false, and numbers give zero. Malformed numbers throw
    // NumberFormatException to the caller, and types not listed return the String unchanged.
    if (type == String.class || type == Object.class) {
      return value;
    } else {
      if (value.length() == 0) {
        value = "0";
      }

      if (type == char.class || type == Character.class) {
          return new Character(value.charAt(0));
      }
      if (type == int.class || type == Integer.class) {
          return new Integer(value);
      }
      if (type == boolean.class || type == Boolean.class) {
          return new Boolean(value);
      }
      if (type == long.class || type == Long.class) {
          return new Long(value);
      }
      if (type == double.class || type == Double.class) {
          return new Double(value);
      }
      if (type == short.class || type == Short.class) {
          return new Short(value);
      }
      if (type == float.class || type == Float.class) {
          return new Float(value);
      }
      if (type == byte.class || type == Byte.class) {
          return new Byte(value);
      }
      return value;
    }
  }


    /**
     * Build the list of children of the given parent
     * @param context the parse context object
     * @param parent  the parent node type
     * @param body    the vector of children
     */
    protected static List createChildNodes(OracleJspParseContext context,
                                           OracleJspNode parent,
                                           Vector body)
      throws JavaCodeException
    {
      // Nulls, comments and attribute tags produce no node. A directive's node is replaced by its
      // own children, so those children land directly in this list in source order.
      List children = new ArrayList(body.size());

      for (int i = 0; i < body.size (); i++) {
        JspParseTag tag = (JspParseTag) body.elementAt (i);
        if (tag == null ||
            tag instanceof JspParseTagComment ||
            tag instanceof OpenJspTagAttribute) continue;

        OracleJspNode child = tag.createNode(context, parent);
        if (tag instanceof JspParseTagDirective) {
          children.addAll(child.getChildren());
        } else {
          children.add (child);
        }
      }

      return children;
    }
}
