package oracle.jsp.runtimev2;

import java.util.Hashtable;
import java.util.Map;

import oracle.jsp.provider.JspResourceProvider;

/**
 * Keeps the auxiliary objects in memory as well as in their files, so a
 * get reads the file only the first time.
 */
public class JspCachedAuxObjProvider extends JspFileAuxObjProvider
{
  private Map cache = new Hashtable();

  public JspCachedAuxObjProvider(String repositoryRoot)
  {
    super(repositoryRoot);
  }

  public void put(JspResourceProvider repository, String name, Object obj)
  {
    if (obj == null)
      cache.remove(name);
    else
      cache.put(name, obj);
    super.put(repository, name, obj);
  }

  public Object get(JspResourceProvider repository, String name)
  {
    Object obj = cache.get(name);
    if (obj == null)
    {
      obj = super.get(repository, name);
      if (obj != null)
        cache.put(name, obj);
    }
    return obj;
  }
}
