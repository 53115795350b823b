/*
 * Unpublishes a servlet that was published from a JSP, driven by command-line style arguments.
 * parseArgs must run before invoke: it walks the arguments through processOptions, filling the
 * option fields and errorStatus and stopping at the first bad argument. invoke then fills in any
 * class, package and servlet names not given, and hands the context and servlet name to
 * UnpublishServlet. Failures are reported as localized messages on the shared writer rather than
 * thrown.
 */
package oracle.jsp.tools;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.naming.NamingException;

import oracle.aurora.mts.http.admin.UnpublishServlet;
import oracle.aurora.namespace.shell.ToolImpl;
import oracle.jsp.util.JspUtil;

/**
 * This class parses command line arguments and processes them.
 * It also unpublishes the jsp.
 **/
public class UnpublishJsp extends ToolImpl {
    private PrintWriter out        = null;
    private boolean verbose        = false;
    private boolean debug          = false;
    private boolean genLineInfo    = false;
    private String  packageName    = null;
    private String  vPath          = null;
    private String  context        = "/webdomains/contexts/default";
    private String  user           = null;
    private String  servletName    = null;
    private String  srcFile        = null;
    private String  className      = null;

    /**
     * Stays SUCCESS unless an argument or the unpublish step fails; parseArgs checks it after
     * every option.
     */
    private int	    errorStatus    = SUCCESS;
    private static final char FILE_SEP = '/';

    /**
     * Lets help print at most once, for example when -help is given and invoke later finds no
     * source file.
     */
    private boolean helpDone       = false;

    // result values
    public static final int SUCCESS = 0;
    public static final int JSP_ERROR = -1;
    public static final int SQLJ_ERROR = -2;
    public static final int JAVAC_ERROR = -3;
    public static final int ARG_ERROR = -4;
    public static final int FILE_ERROR = -5;
    public static final int DB_ERROR = -6;
    public static final int PUBLISH_ERROR = -7;

    private static final String MSG_FILE = "oracle.jsp.tools.LocalStrings";
    /**
     * Loaded once when the class initializes and used for every user-visible message.
     */
    private static ResourceBundle msgs = 
	                    ResourceBundle.getBundle(MSG_FILE);

    public UnpublishJsp() {
	// init output handler
	out = new PrintWriter(System.out, true);
    }

    public void invoke() throws NamingException {
	// With neither a source file nor a servlet name there is nothing to unpublish, so only usage
	// is shown.
	if ((srcFile == null) && (servletName == null)) {
	    printLongHelp();
	    return;
	}

 	try {
            // Create class and package names
	    if (className == null)
		className = JspUtil.
		    getClassNameFromRelPath(srcFile, FILE_SEP);

	    if (packageName == null)
		packageName = JspUtil.
		    getPackageNameFromRelPath(srcFile, FILE_SEP);
	
            // Fully qualified name, for example package "foo" and class "Bar" give "foo.Bar", and
            // an empty package gives just "Bar".
            String className_ = null;

	    if (packageName == null || packageName.length() == 0)
		className_ = className;
	    else
	    	className_ = packageName+"."+className;


	    if (vPath == null)
                vPath = srcFile;

	    // An explicit -servletName wins; otherwise the servlet is assumed to be registered under
	    // the qualified class name.
	    if (servletName == null)
	        servletName = className_;

	    if (verbose) {
	        out.println(msgs.getString("unpublish_param"));
	        out.println("context = " + context);
	        out.println("servletName = " + servletName);
	    }

	    UnpublishServlet unpub = new UnpublishServlet(context, servletName);
	    // Lets the unpublish tool take its shell setup from this tool before it runs.
	    unpub.initializeFrom(this);
	    unpub.invoke();

	} catch (Exception e) {
	    // Any failure while deriving names or unpublishing ends up here, so the caller only sees
	    // PUBLISH_ERROR.
	    errorStatus = PUBLISH_ERROR;

	    out.println(msgs.getString("unpublish_error"));
	    out.println(e.getMessage());
	    
	} finally {
	    out.flush();
	}
    }

    private boolean isSource(String file) {
	// Suffix test is case-sensitive: only the listed lower- and upper-case forms pass, so "x.Jsp"
	// is rejected as a bad option.
	if (file.endsWith(".sqlj") ||
	    file.endsWith(".java") ||
	    file.endsWith(".jsp") || file.endsWith(".JSP") ||
	    file.endsWith(".sqljsp") || file.endsWith(".SQLJSP") ||
	    file.endsWith(".jsa") || file.endsWith(".JSA")) {

	    return true;
	} else
	    return false;
    }

    public void parseArgs(String[] pargs) {
	for (int optind=0; optind < pargs.length; ++optind) {
	    // processOptions returns the last index it consumed, so the loop's ++optind moves past an
	    // option's value: for "-context /c a.jsp" it returns 1 and the next pass reads index 2.
	    optind = processOptions(pargs, optind);

	    if (errorStatus != SUCCESS)
		return;
	};
    }

    private void printLongHelp() {
        if (helpDone)
            return;

        helpDone = true;

	out.println(msgs.getString("usage")+" unpublishjsp <options> <JSP resource> ");
	out.println(msgs.getString("options"));
	out.println("  -showVersion                 "+ msgs.getString("version"));
	out.println("  -usage                       "+ msgs.getString("print_usage"));
	out.println("  -verbose                     "+ msgs.getString("verbose"));	
	out.println("  -context <context>           "+msgs.getString("context"));
	out.println("  -servletName <name>          "+msgs.getString("servletname"));
    }

    private void printVersion() {
	out.println(msgs.getString("print_version")+ "1.1.3.5.2");
    }

    /**
     * At return, <em>pos</em> should point to the last argument processed.
     *
     * @param pos Position of options string within arg
     * @return last arg index processed
     **/
    private int processOptions(String[] opts, int pos) {
	int i = pos;

	try {
	    if (opts[i].equalsIgnoreCase("-usage") ||
		    opts[i].equalsIgnoreCase("-h") ||
		    opts[i].equalsIgnoreCase("-help")) {

		printLongHelp();
	    } else if (opts[i].equalsIgnoreCase("-context")) {
	        // Consumes the next argument as the value; if there is none, the index overflow is
	        // caught below as a bad option list.
	        context = opts[++i];
	    } else if (opts[i].equalsIgnoreCase("-servletName")) {
	        servletName = opts[++i];
	    } else if (opts[i].equalsIgnoreCase("-verbose")) { 
		verbose = true;
	    } else if (opts[i].equalsIgnoreCase("-d")) {
		out.println(msgs.getString("print_unpublish_desc"));
	    } else if (opts[i].equalsIgnoreCase("-version") ||
		       opts[i].equalsIgnoreCase("-v") ||
		       opts[i].equalsIgnoreCase("-showVersion")) {
		printVersion();
	    } else {
		// not an option, set source file
		if (isSource(opts[i])) { 
		    // A later source argument replaces an earlier one, so only the last is unpublished.
		    srcFile = opts[i]; 
		} else {
		    out.println(MessageFormat.format(
			    msgs.getString("bad_option"), 
			    new Object[] { opts[i] }));
		    errorStatus = ARG_ERROR;
		}
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    out.println(msgs.getString("bad_opt_list"));
	    errorStatus = ARG_ERROR;

	} catch (Exception e) {
	    out.println(msgs.getString("option_error")+e);
	    errorStatus = ARG_ERROR;
	}
	return i;
    }
}
