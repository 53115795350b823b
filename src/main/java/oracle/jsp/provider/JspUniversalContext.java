/*
 * Presents a ServletContext to JSP pages on top of a container context and a JspResourceProvider.
 * Attributes are held in a private synchronized table, and reads fall back to the container. At
 * construction this object registers itself in the container under the app root followed by a
 * fixed key, and destroy removes that entry again. Path-based calls first translate the path
 * through the provider; when servletVersion is 1 they bypass the container and use the provider
 * directly for files, streams and dispatchers.
 */
package oracle.jsp.provider;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import oracle.jsp.runtime.JspServletContext;
import oracle.jsp.runtime.OraclePageContext;
import oracle.jsp.util.JspUtil;
import oracle.jsp.util.JspVersion;

/** UniversalContext
 */
public class JspUniversalContext implements JspServletContext, ServletContext {

    /**
     * Version returned by getMajorVersion and getMinorVersion when the container call throws.
     */
    static final int SERVLET_VERSION_MAJOR = 2;
    static final int SERVLET_VERSION_MINOR = 2;
    private ServletContext servletContext;
    private JspResourceProvider provider;
    /**
     * Servlet API level of the container, taken from JspVersion; the value 1 switches the
     * resource, dispatch and logging calls to the provider-based paths.
     */
    private int servletVersion = 0;
    private boolean localAttributes;
    /**
     * Local attribute table; every access goes through the synchronized private methods or a block
     * locked on this object.
     */
    private Hashtable attributes;

    public JspUniversalContext(ServletContext context,
                   JspResourceProvider provider) {
    this.servletContext = context;
    this.provider = provider;
    this.servletVersion = JspVersion.getServletVersion(context);
    // Must run before the setAttribute call below, because it creates the attributes table that
    // setAttribute writes to.
    attachContext(provider.getAppRoot(), this.servletContext);
    setAttribute("oracle.jsp.versionNumber", "10g (10.0.3.0.0) - Developer Preview");
    }


    /**
     * Sets localAttributes to true and creates the table, then, unless servletVersion is 1, stores
     * this object in the container context under appName followed by the key.
     */
    private void attachContext(String appName, ServletContext context) {

        localAttributes = true;
        if (localAttributes) {
            attributes = new Hashtable();
        }

        // Attach context
        if (!localAttributes) {
        context.setAttribute("oracle.jsp.JspApplication", context);
        } //end if (!localAttributes)
        else if (servletVersion != 1) {
            context.setAttribute(appName + "oracle.jsp.JspApplication", this);
            }
    }

    /**
     * Removes the registration made in attachContext and an end-notification attribute from the
     * container, then empties the local table; the key is rebuilt from provider.getAppRoot, the
     * same value used at construction.
     */
    public void destroy() {
        String sAttr;

        if (servletVersion != 1) {
      sAttr = (!localAttributes) ? "oracle.jsp.JspApplication" :
          provider.getAppRoot() + "oracle.jsp.JspApplication";
            servletContext.removeAttribute(sAttr);
            servletContext.removeAttribute("oracle.jsp.appOnEndNotified");
        }
        if (localAttributes) {
            attributes.clear();
        }
    }

    public Object getAttribute(String name) {
        Object o = null;

        if (!localAttributes) {
            o = servletContext.getAttribute(name);
        } else {
            // Local values shadow container attributes of the same name, and a container lookup
            // that throws is treated as absent.
            o = getAttributeLocal(name);
            if (o == null) {
                try {
                    o = servletContext.getAttribute(name);
                } catch (Throwable t) {
                    o = null;
                }
            }
        }
        return o;
    }

    private synchronized Object getAttributeLocal(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        if (!localAttributes) {
            return servletContext.getAttributeNames();
        } else if (servletVersion == 1) {
            return attributes.keys();
        } else {
            // Merges the names from both sources by cloning the local table and adding each
            // container name as a key, so a name present in both appears once. When the container
            // has no names, the local keys are returned without a copy.
            synchronized(this) {
                Hashtable localAttrs = null;
                Enumeration nativeEnum = servletContext.getAttributeNames();

                while (nativeEnum.hasMoreElements()) {
                    if (localAttrs == null) {
                        localAttrs = (Hashtable)attributes.clone();
                    }
                    String name = (String)nativeEnum.nextElement();
                    localAttrs.put(name, name);
                }
                if (localAttrs != null)
                    return localAttrs.keys();
                else
                    return attributes.keys();
            }
        }
    }

    public void setAttribute(String name, Object o) {
    if (!localAttributes) {
            servletContext.setAttribute(name, o);
        } else {
            setAttributeLocal(name, o);
        }
    }

    private synchronized void setAttributeLocal(String name, Object o) {
        // Hashtable rejects null values, so setting null removes the attribute instead.
        if (o == null)
            attributes.remove(name);
        else
            attributes.put(name, o);
    }

    public void removeAttribute(String name) {
    if (!localAttributes) {
            servletContext.removeAttribute(name);
        } else {
            removeAttributeLocal(name);
        }
    }

    private synchronized void removeAttributeLocal(String name) {
        attributes.remove(name);
    }

    public ServletContext getContext(String uripath) {
    ServletContext sc = this.servletContext;
    try {
            // On any failure the wrapped context itself is the answer; a null from the container
            // is returned as is.
            sc = servletContext.getContext(uripath);
        } catch (Throwable t) {
        }
        return sc;
    }

    public int getMajorVersion() {
        int v;
        try {
            v = servletContext.getMajorVersion();
        } catch (Throwable th) {
            v = SERVLET_VERSION_MAJOR;
        }
        return v;
    }

    public int getMinorVersion() {
        int v;
        try {
            v = servletContext.getMinorVersion();
        } catch (Throwable th) {
            v = SERVLET_VERSION_MINOR;
        }
        return v;
    }

    public String getMimeType(String file) {
        String mt = null;
        try {
            mt = servletContext.getMimeType(file);
        } catch (Throwable t) {
            mt = null;
        }
        return mt;
    }

    public String getRealPath(String uripath) {
        String realPath = null;
        try {
        // Tried first with the provider's context-relative path; a null or thrown result falls
        // back to the provider's absolute path.
        realPath = servletContext.getRealPath(provider.translateToContextPath(uripath));
        } catch (Throwable t) {
            realPath = null;
        }
        if (realPath != null)
            return realPath;
        else
      return provider.translateToAbsolutePath(uripath);
    }

    public URL getResource(String uripath) throws MalformedURLException  {
    URL u;
        if (servletVersion != 1)
            u = servletContext.getResource(provider.translateToContextPath(uripath));
        else {
            // Builds a file URL directly from the provider's absolute path, without checking that
            // the file exists.
            u = new URL("file", null, 0, provider.translateToAbsolutePath(uripath));
        }
        return u;
    }

    public InputStream getResourceAsStream(String uripath) {
        if (servletVersion != 1) {
            return servletContext.getResourceAsStream(provider.translateToContextPath(uripath));
        } else {
            // Any failure from the provider, including a missing resource, is reported as null.
            try {
                return provider.fromStream(uripath);
            } catch (Throwable t) {
                return null;
            }
        }
    }



    public RequestDispatcher getRequestDispatcher(String uripath) {
    if (servletVersion != 1) {
            return servletContext.getRequestDispatcher(provider.translateToContextPath(uripath));
        } else {
        // A target ending in .jsp or .sqljsp gets a page dispatcher built from the full path and
        // the application path attribute. A path ending in a static extension gets a static
        // dispatcher, and anything else gets null.
        String target = JspUtil.getTarget(uripath);
        if(target.endsWith(".jsp") || target.endsWith(".sqljsp")) {
        return new
            Jsp20RequestDispatcher(provider.translateToFullPath(uripath),
                       (String)getAttribute("oracle.jsp.jspApplicationPath"));
        }
                else if (isStaticFile(uripath)) {
                    return new Jsp20StaticRequestDispatcher(provider, uripath);
                }
        else
                    return null;
        }
    }


    /**
     * Case-sensitive suffix test against OraclePageContext.STATIC_EXTENSION that stops at the
     * first match.
     */
    private boolean isStaticFile(String uripath) {
            boolean staticFile = false;

      for (int i = 0; i < OraclePageContext.STATIC_EXTENSION.length; i++) {
                if (uripath.endsWith(OraclePageContext.STATIC_EXTENSION[i])) {
                    staticFile = true;
                    break;
                }
            }

            return staticFile;
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        return this.servletContext.getNamedDispatcher(name);
    }

    public String getServerInfo() {
        return this.servletContext.getServerInfo();
    }

    public void log(String message, Throwable throwable) {
        if (servletVersion != 1) {
            servletContext.log(message, throwable);
            } else {
        // The older log form needs an Exception. Any other Throwable fails the cast, and the
        // message is then logged with the throwable's text in front.
        try {
                this.log((Exception)throwable, message);
        } catch (Throwable t) {
                this.log(throwable.toString() + ":  " + message);
        }
        }
    }

    public void log(String msg) {
        this.servletContext.log(msg);
    }

    public String getInitParameter(String name) {
    return this.servletContext.getInitParameter(name);
    }

    public Enumeration getInitParameterNames() {
    return this.servletContext.getInitParameterNames();
    }


    public void log(java.lang.Exception exception, java.lang.String msg) {
        this.servletContext.log(exception, msg);
    }

    public Servlet getServlet(String name) throws ServletException {
        return this.servletContext.getServlet(name);
    }

    public Enumeration getServletNames() {
        return this.servletContext.getServletNames();
    }

    public Enumeration getServlets() {
           return this.servletContext.getServlets();
       }

    /**
     * Checks if the request URI is a JSP like abc.jsp or abc.sqljsp
     * Also deals with the presence of URL query parameters:
     * /aa/bbb/cc.jsp?xyz=1
     *
     * @param uri - The request URI
     * @return true, if the request uri is a JSP, else returns false
     */
    private boolean isJSP(String uri) {
        // The '?' position is found before lowercasing and used to cut off the query part, so
        // "/a/B.JSP?x=1" becomes "/a/b.jsp" and matches.
        int index = uri.indexOf('?');

        uri = uri.toLowerCase();

        if (index != -1)
            uri = uri.substring(0, index);

        if (uri.endsWith(".jsp"))
        return true;
        else if (uri.endsWith(".sqljsp"))
        return true;
        else
        return false;
    }

    public java.util.Set getResourcePaths(java.lang.String path) {
        return this.servletContext.getResourcePaths(path);
    }

  public String getServletContextName() {
    return this.servletContext.getServletContextName();
  }
}
