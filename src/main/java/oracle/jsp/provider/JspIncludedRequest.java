/*
 * Wraps a JspHttpRequest for an include so that the included resource sees the four
 * javax.servlet.include attributes. These are computed once in the constructor from a
 * JspForwardedRequest built with the same URI and application path. Attribute reads check these
 * values before the original request, and writes go straight to the original request.
 */
package oracle.jsp.provider;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jsp.runtime.JspHttpRequest;

public class JspIncludedRequest extends JspRDRequest
{
   static final String empty = "";

   JspForwardedRequest forward;
   Hashtable parameters;
                
   // include attributes exposed to the included resource
   private Hashtable includedAttr = new Hashtable();

   public JspIncludedRequest(JspHttpRequest origRequest,
                                String newUri, String appPath)
    {
      super(origRequest, newUri, appPath);

      forward = new JspForwardedRequest(origRequest, newUri, appPath);
      String attr = forward.getRequestURI();
      // Null values are stored as empty strings because a Hashtable rejects null values;
      // servlet_path always ends up empty, since JspForwardedRequest.getServletPath returns null.
      if (attr == null) attr = empty; 
      includedAttr.put("javax.servlet.include.request_uri", attr);
      attr = forward.getServletPath();
      if (attr == null) attr = empty;
      includedAttr.put("javax.servlet.include.servlet_path", attr);
      attr = forward.getPathInfo();
      if (attr == null) attr = empty;
      includedAttr.put("javax.servlet.include.path_info", attr);
      attr = forward.getQueryString();
      if (attr == null) attr = empty;
      includedAttr.put("javax.servlet.include.query_string", attr);
      parameters = null;
   }

   public Object getAttribute(String name){
      Object value = includedAttr.get(name);   
      if( value != null )
          return value;
      return request.getAttribute(name);
   }

   // attributes are set on the original request
   public void setAttribute( String name, Object value){
       request.setAttribute(name, value);
   }

   public Enumeration getAttributeNames(){
      Enumeration origEnum = request.getAttributeNames();
      Hashtable combinedAttr = new Hashtable();
      while( origEnum.hasMoreElements() )
          combinedAttr.put( origEnum.nextElement(), empty );

      // The four include names are added as keys regardless of their values; Hashtable keys merge
      // any duplicates with names already on the original request.
      combinedAttr.put( "javax.servlet.include.request_uri", empty );
      combinedAttr.put( "javax.servlet.include.servlet_path", empty );
      combinedAttr.put( "javax.servlet.include.path_info", empty );
      combinedAttr.put( "javax.servlet.include.query_string", empty );
      return combinedAttr.keys();
   }
}
