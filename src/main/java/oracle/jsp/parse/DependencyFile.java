package oracle.jsp.parse;

import java.io.Serializable;

/**
 * A file a translated page depends on (an included file, a tag library descriptor, a bean class),
 * with its modification time when the page was translated. The page is stale once the file is
 * newer.
 */
public class DependencyFile implements Serializable
{
  private static final long serialVersionUID = 1L;

  public String fileName;
  public long   lastModified;


  public DependencyFile()
  {
  }

  public DependencyFile(String fileName, long lastModified)
  {
    this.fileName = fileName;
    this.lastModified = lastModified;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DependencyFile))
      return false;
    DependencyFile d = (DependencyFile) o;
    return fileName == null ? d.fileName == null : fileName.equals(d.fileName);
  }

  public int hashCode()
  {
    return fileName == null ? 0 : fileName.hashCode();
  }

  public String toString()
  {
    return fileName + "@" + lastModified;
  }
}
