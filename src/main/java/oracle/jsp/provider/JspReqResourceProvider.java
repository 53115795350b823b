package oracle.jsp.provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * Resource provider whose lookups also receive the current request, so resolving a path or listing
 * repositories can depend on that request.
 */
public interface JspReqResourceProvider
     extends JspResourceProvider
  { 
    // Gets a reader for the resource at the given path for the
    // given request.
    public InputStreamReader fromReader(String path, HttpServletRequest req) throws
          FileNotFoundException, IOException, JspReqResourceException;

    /**
     * Same as the reader above, but decodes with the named encoding. An unknown encoding gives
     * UnsupportedEncodingException.
     */
    public InputStreamReader fromReader(String path, String encoding, HttpServletRequest req) throws
          FileNotFoundException, IOException, UnsupportedEncodingException, JspReqResourceException;

    // Get the timestamp for the last modified date of the file given
    // the fully extended path to the file.
    public long getLastModified(String path, HttpServletRequest req) throws
          FileNotFoundException, IOException, JspReqResourceException;
    
    // Returns an InputStream to the resource at the given path
    public InputStream fromStream(String path, HttpServletRequest req) throws
          FileNotFoundException, IOException, JspReqResourceException;

   
    // list the jar files and zip files in the repository directory 
    public String[] listClassRepositories (String classPathRoot, HttpServletRequest req);

  }
