/*
 * Sets up a ServerSideHttpClient to forward the current request to its own server, with headers
 * copied both ways and request parameters included; invoke picks POST or GET from the original
 * request.
 */
package oracle.jsp.runtime.httpclient;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InternalHttpClient extends ServerSideHttpClient
{
  /**
   * Body-related headers are filtered out in both directions, because the body is rebuilt or
   * returned as text.
   */
  private static final String[] excludedHeaders =
  {"Content-Type", "Content-Length", "Content-Encoding"};

  public InternalHttpClient()
  {
    setCopyHeadersFromOrigClient(true);
    setCopyHeadersToOrigClient(true);
    setCopyParameters(true);
    setHeadersIncludedForCopy(null);
    setHeadersExcludedForCopy(excludedHeaders);
  }

  public String invoke(String relPath, NameValuePair[] extraHdrs,
                       boolean addCtx,
                       HttpServletRequest req, HttpServletResponse res)
                       throws IOException
  {
    // Only the exact string "POST" goes to post. Explicit parameters are null there, so
    // copyParameters supplies them.
    if (req.getMethod().equals("POST"))
      return post(relPath, null/*params*/, extraHdrs, addCtx, req, res);
      else return get(relPath, extraHdrs, addCtx, req, res);
  }
}
