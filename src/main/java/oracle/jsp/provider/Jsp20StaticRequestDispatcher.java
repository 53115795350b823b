/*
 * Copies a resource from a JspResourceProvider straight into the response; include and forward do
 * the same thing. When the request holds a stack of JSP writers under "oracle.jsp.Req20BufWriter",
 * the resource is read as characters and written to the top writer. Otherwise it is copied byte by
 * byte to the response output stream, and if that stream cannot be obtained it is copied to the
 * response writer instead. A missing resource is written into the output as its exception text
 * rather than failing the request.
 */
package oracle.jsp.provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import oracle.jsp.runtime.JspHttpRequest;
import oracle.jsp.util.JspUtil;

public class Jsp20StaticRequestDispatcher implements RequestDispatcher
{
   /**
    * When this is a JspReqResourceProvider, every lookup also receives the current request, cast
    * to HttpServletRequest.
    */
   private JspResourceProvider provider;
   private String uri;

   private static final String MESSAGE_FILE
       = "oracle.jsp.provider.LocalStrings";

   private static ResourceBundle msgs
       = ResourceBundle.getBundle(MESSAGE_FILE);

   private final static int EOF = -1;

   public Jsp20StaticRequestDispatcher(JspResourceProvider provider,
                                       String uri)
   {
      this.provider = provider;
      this.uri = uri;
   }

   public void include( ServletRequest request, ServletResponse response)
       throws ServletException, IOException
   {
      commonWrite( request, response );
   }

   public void forward( ServletRequest request, ServletResponse response)
       throws ServletException, IOException
   {
      commonWrite( request, response );
   }


   // simply write it out
   private void commonWrite( ServletRequest request,
                             ServletResponse response )
      throws ServletException, IOException
   {
      InputStream is = null;
      InputStreamReader isr  = null;
      String encoding = response.getCharacterEncoding();
      OutputStream os  = null;
      Writer ow  = null;

      // The response's charset name is converted to its Java name for the readers and getBytes; if
      // the conversion returns null the original name is kept, and a null encoding stays null.
      if( encoding != null )
      {
         encoding = JspUtil.convIANAtoJavaEncoding( encoding, false );  // java name

         if( encoding == null )
             encoding = response.getCharacterEncoding();
      }

      try {

	 // A writer taken from the request's stack comes before the raw response, and the resource is
	 // then read as characters in the chosen encoding.
	 ow = getIncluded20BufWriter( request );
	 if( ow != null )
	 {
            if( provider instanceof JspReqResourceProvider ) {
              isr = ((JspReqResourceProvider)provider).
                        fromReader(uri, encoding, (HttpServletRequest)request);
            }
            else { isr = provider.fromReader( uri, encoding ); }

            int result;

            // We get characters so lets write them
            while( (result = isr.read()) != EOF )
            { ow.write( result ); }
         }
         else 
	 {
             // do this first -- getWriter is ok even
	     // if only getOutputStream was called. However, getOutputStream
	     // fails if getWriter was called.
             try {
	        // If getWriter has already been called, getOutputStream throws IllegalStateException;
	        // the catch below then repeats the copy as characters through the response writer.
	        os = response.getOutputStream();
                if( provider instanceof JspReqResourceProvider ) {
                  is = ((JspReqResourceProvider)provider).
                       fromStream(uri, (HttpServletRequest)request);
                }
                else { is = provider.fromStream( uri ); }

                int result;

                while( (result = is.read()) != EOF )
                { os.write( result ); }
             }
             catch( IllegalStateException ise ) {
                ow = response.getWriter();

                if( provider instanceof JspReqResourceProvider ) {
                  isr = ((JspReqResourceProvider)provider).
                        fromReader(uri, encoding, (HttpServletRequest)request);
                }
                else { isr = provider.fromReader( uri, encoding ); }

                int result;
                while( (result = isr.read()) != EOF )
                { ow.write( result ); }
             }
         }
      }
      catch( FileNotFoundException fnfe )
      {   utilCommonWriteMsg( fnfe.toString(), ow, os, encoding);  }
      catch( JspReqResourceException jrre )
      {   utilCommonWriteMsg( jrre.toString(), ow, os, encoding);  }
      finally {
                // Only the input side is closed; the response writer and stream are left open.
                if( isr != null ) { isr.close(); } 
                if( is != null )  { is.close(); } 
               }
   }

   /**
    * Sends the error text to the writer if one was opened, otherwise to the stream, encoded with
    * the given charset or with the platform default when it is null.
    */
   private static void utilCommonWriteMsg(String msg, Writer ow,
                                          OutputStream os, String encoding)
      throws IOException {

      if( ow != null) { ow.write( msg ); }

      else { byte[] b;

             if( encoding == null )
                 b = msg.getBytes();
             else
                 b = msg.getBytes(encoding);

             os.write( b );
           }
   }

   /**
    * Returns the top of the Stack stored under "oracle.jsp.Req20BufWriter", or null when the
    * attribute is absent or the stack is empty.
    */
   private static JspWriter getIncluded20BufWriter( ServletRequest req )
   {
      try {
           Stack stack = (Stack) 
                         req.getAttribute( "oracle.jsp.Req20BufWriter" );
           if( stack == null )
               return null;
           else if( stack.empty() )
               return null;
           else
               return (JspWriter) stack.peek();
      }
      catch( Throwable tt ) {
            // If the attribute is not a Stack, the cast above throws, and for a JspHttpRequest the
            // attribute itself is cast to the writer.
            if( req instanceof JspHttpRequest)
                return (JspWriter) ((JspHttpRequest) 
                       req).getAttribute( "oracle.jsp.Req20BufWriter" );
            else
                return null;
      }
   }

}
