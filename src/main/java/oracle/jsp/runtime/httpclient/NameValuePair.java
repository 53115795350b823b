package oracle.jsp.runtime.httpclient;

import HTTPClient.NVPair;

/**
 * A name and a value, used for the extra headers and the form parameters that page code hands to
 * ServerSideHttpClient. convert gives the HTTP client library's own pair.
 */
public class NameValuePair
{
  private String name;
  private String value;

  public NameValuePair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  /**
   * A new NVPair holding the same name and value.
   */
  public NVPair convert()
  {
    return new NVPair(name, value);
  }
}
