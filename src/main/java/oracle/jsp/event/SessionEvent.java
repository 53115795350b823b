/*
 * Carries the application context and session to session listeners. Start events also carry the
 * request, response and page that began the session.
 */
package oracle.jsp.event;

import java.util.EventObject;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

public class
SessionEvent extends EventObject
{
  public static final int SESSION_ONSTART =0;
  public static final int SESSION_ONEND = 1;

  private ServletContext application;
  private HttpSession session;
  private ServletRequest request;
  private ServletResponse response;
  private String page;

  public
    SessionEvent(Object source, int id, ServletContext application,
    HttpSession session, ServletRequest request, ServletResponse response, String page)
  {
    super(source);

    this.application = application;
    this.session = session;

    // For any other id these three fields stay null, so getRequest, getResponse and getPage return
    // null.
    if(id == SESSION_ONSTART)
    {
      this.request = request;
      this.response = response;
      this.page = page;
    }
  }

  public ServletContext
    getApplication()
  {
    return application;
  }

  public HttpSession
    getSession()
  {
    return session;
  }

  public ServletRequest
    getRequest()
  {
    return request;
  }

  public ServletResponse
    getResponse()
  {
    return response;
  }

  public String
    getPage()
  {
    return page;
  }
}
