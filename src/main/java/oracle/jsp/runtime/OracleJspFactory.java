/*
 * Hands out page contexts from a static pool that all factory instances share. getPageContext pops
 * a pooled OraclePageContext, or makes a new one, and initializes it. releasePageContext releases
 * a context and pushes it back. The pool is an array used as a stack with freeContexts as its top,
 * guarded by lock; it grows when full and never shrinks.
 */
package oracle.jsp.runtime;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class OracleJspFactory extends JspFactory {

    // Cache of page contexts and the lock protecting it
    private static OraclePageContext [] contexts = new OraclePageContext[10];
    /**
     * Count of pooled contexts; they occupy contexts[0] to contexts[freeContexts - 1].
     */
    private static int                  freeContexts = 0;
    private static Object               lock         = new Object();

    private JspEngineInfo info; // info about the JSP engine

    /**
     * Gets the JspEngineInfo; always null here.
     *
     * @return null
     */
    public JspEngineInfo getEngineInfo() {
        return null;
    }

    /**
     * Obtains an instance of an JspPageContext abstract implementation
     * for the calling servlet.
     */
    public PageContext getPageContext(Servlet servlet, ServletRequest request,
                                      ServletResponse response,
                                      String errorPageURL,
                                      boolean needsSession, int bufferSize,
                                      boolean autoflush)
    {
        return getCachedPageContext(servlet, request, response,
                                    errorPageURL, needsSession,
                                    bufferSize, autoflush);
    }

    public JspApplicationContext getJspApplicationContext(ServletContext context) {
        return OracleUnifiedELRuntime.getJspApplicationContext(context);
    }

    /**
     * Releases a PageContext previously allocated by this class
     */
    public void releasePageContext(PageContext pc) {
        releaseCachedPageContext(pc);
    }

    private static PageContext getCachedPageContext (Servlet servlet,
                                                     ServletRequest request,
                                                     ServletResponse response,
                                                     String errorPageURL,
                                                     boolean needsSession,
                                                     int bufferSize,
                                                     boolean autoflush)
    {
        OraclePageContext pageContext = null;

        // Only the pop is locked; initialize runs outside the lock because the popped context now
        // belongs to this caller alone.
        synchronized (lock) {
            if (freeContexts > 0)
                pageContext = contexts[--freeContexts];
            else
                pageContext = null;
        }
        if (pageContext == null)
            pageContext = new OraclePageContext ();
        try {
            pageContext.initialize (servlet, request, response, errorPageURL,
                                    needsSession, bufferSize, autoflush);
            return pageContext;
        } catch (IOException ioe) {
            // The checked IOException from initialize is rethrown unchecked, since getPageContext
            // declares no exception.
            throw new RuntimeException(ioe);
        }
    }

    private static void releaseCachedPageContext (PageContext pageContext) {
        try {
            // release runs before the context can be handed out again.
            pageContext.release();
            synchronized (lock) {
                // A full array doubles while keeping its entries, e.g. 10 slots become 20, then
                // 40.
                if (freeContexts >= contexts.length) {
                    OraclePageContext [] oldContexts = contexts;
                    contexts = new OraclePageContext [oldContexts.length * 2];
                    System.arraycopy (oldContexts,0,contexts,0,oldContexts.length);
        }
                // A context that is not an OraclePageContext fails this cast after release has
                // already run, and it is silently left out of the pool.
                contexts[freeContexts++] = (OraclePageContext) pageContext;
  }
        } catch (ClassCastException cce) {}
    }
}
