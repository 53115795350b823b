/*
 * Dispatches include and forward to a target URI by handing a wrapped request to the servlet
 * stored under the "oracle.jsp.JspServlet" attribute of the incoming request. Both paths need the
 * request to be a JspHttpRequest and that attribute to be set; otherwise they throw a
 * ServletException that names the target. Include wraps the request in a JspIncludedRequest and
 * forward wraps it in a JspForwardedRequest, each built from the target and the application path
 * given to the constructor. The response is passed through unchanged.
 */
package oracle.jsp.provider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.jsp.runtime.JspHttpRequest;

public class Jsp20RequestDispatcher implements RequestDispatcher
{
   /**
    * URI of the dispatch target, which may carry a query string after '?'; it is also inserted
    * into the error messages.
    */
   private String target;
   private String appPath;

   private static final String MESSAGE_FILE
      = "oracle.jsp.provider.LocalStrings";

   private static ResourceBundle msgs
      = ResourceBundle.getBundle(MESSAGE_FILE);

   public Jsp20RequestDispatcher(String uri, String inAppPath)
   {
      target = uri;
      appPath = inAppPath;
   }


   public void include(ServletRequest request, ServletResponse response)
      throws ServletException, IOException
   {
      if (!(request instanceof JspHttpRequest))
      {
         throw new ServletException(MessageFormat.format(msgs.getString("bad_request"),
                                                         target));
      }
      JspHttpRequest parent = (JspHttpRequest)request;

      Servlet jsp = (Servlet)parent.getAttribute("oracle.jsp.JspServlet");

      if (jsp == null)
      {
         throw new ServletException(MessageFormat.format(msgs.getString("no_jspservlet"),
                                                         target));
      }

      // The wrapper answers the javax.servlet.include attributes from target and takes every other
      // attribute from the parent request.
      HttpServletRequest newRequest = 
          new JspIncludedRequest(parent, target, appPath);
      jsp.service( newRequest, response );
   }

   //Implements the request forward operation
   public void forward( ServletRequest request, ServletResponse response )
      throws ServletException, IOException
   {
      if (!(request instanceof JspHttpRequest))
      {
         throw new ServletException(MessageFormat.format(msgs.getString("bad_request"),
                                                         target));
      }

      JspHttpRequest parent = (JspHttpRequest)request;
      Servlet jsp = (Servlet)parent.getAttribute("oracle.jsp.JspServlet");

      if (jsp == null) {
         throw new ServletException(MessageFormat.format(msgs.getString("no_jspservlet"),
                                                         target));
      }

      HttpServletRequest newRequest = 
          new JspForwardedRequest(parent, target, appPath); 

      jsp.service( newRequest, response );
   }

}
