package oracle.jsp.provider;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jsp.runtime.JspHttpRequest;
import oracle.jsp.util.JspUtil;

/**
 * Forwarded view of the original request. Path and query come from the target uri, and the include
 * attributes are hidden.
 */
public class JspForwardedRequest extends JspRDRequest
{
   Hashtable parameters = null;

   private final static String empty = "";

   public JspForwardedRequest(JspHttpRequest origRequest,
                              String newUri, String inAppPath)
   {
      super(origRequest, newUri, inAppPath);
   }


   public final String getPathInfo()
   {
      // With uri "/x.jsp?a=1", the query is cut to give "/x.jsp", then the application path is
      // removed.
      String pathInfo = JspUtil.stripProtocol(uri);
      int index = pathInfo.indexOf('?');
                
      if (index != -1)
      {
         pathInfo = pathInfo.substring(0, index);
      }
      return removeAppPath(pathInfo);

   }

   public final String getPathTranslated()
   {
      return getRealPath(getPathInfo()); 
   }


   /**
    * "/x.jsp?a=1" gives "a=1". A trailing "?" or no '?' gives null.
    */
   public final String getQueryString()
   {
      int index = uri.indexOf('?');

      if (index != -1) {
         if (index != uri.length() - 1)
            return uri.substring(index+1);
         else 
            return null;
      } 
      else 
         return null;
          
   }


   /**
    * Only the query is removed; "/x.jsp?a=1" gives "/x.jsp".
    */
   public final String getRequestURI()
   {
      int index = uri.indexOf('?');
    
      if (index != -1) {
         return uri.substring(0, index);
      } 
      else { return uri; }

   }
        
   // This is the path section of the target resource URI
   // without the query string and fragment.
   // this value should be filled in by the container
   public final String getServletPath()
   {
      // Always null. JspIncludedRequest turns this into "".
      return null;
   }

   // forward does not specify these
   private boolean isSpecialIncludeAttr(String name){
      return ( name.equals( "javax.servlet.include.request_uri" ) ||
               name.equals( "javax.servlet.include.servlet_path" ) ||
               name.equals( "javax.servlet.include.path_info" ) ||
               name.equals( "javax.servlet.include.query_string" ) );
   }

   // get attribute from original request, except for special attr
   public Object getAttribute( String name ){
      if( !isSpecialIncludeAttr( name ) )
         return request.getAttribute( name );
      else
         return null;
   }

   // get attributes form original request, except for special attr
   public Enumeration getAttributeNames(){
      // A Hashtable serves as a name set, so duplicates collapse and the original order is lost.
      Enumeration origEnum = request.getAttributeNames();
      Hashtable newAttr = new Hashtable();
      String name;

      while( origEnum.hasMoreElements() ) {
          name = (String) origEnum.nextElement();
          if( !isSpecialIncludeAttr( name ) )
              newAttr.put( name, empty );
      }
      return newAttr.keys();
   }
}
