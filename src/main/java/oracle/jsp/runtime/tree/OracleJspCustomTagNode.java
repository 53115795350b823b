package oracle.jsp.runtime.tree;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.JspIdConsumer;
import javax.servlet.jsp.tagext.JspTag;

import oracle.jsp.parse.JavaCodeException;
import oracle.jsp.parse.JspUtils;
import oracle.jsp.parse.OpenJspAVInfo;

/**
 * A custom tag in a page run as a tree: the handler class, the attributes as the translator
 * found them, and the body. Subclasses run the handler's life cycle.
 */
public abstract class OracleJspCustomTagNode extends OracleJspNode
{
  protected transient Class tagClass;
  protected String tagClassName;
  protected String jspId;
  /** name to String value, OracleJspAttributeNode or OracleJspFragmentNode */
  protected Map attributes = Collections.EMPTY_MAP;
  /** name to the Class of the handler's property */
  protected Map attributeTypes = Collections.EMPTY_MAP;
  /** name to Boolean.TRUE where the value holds EL */
  protected Map attrHasELs = Collections.EMPTY_MAP;
  protected Map dynamicAttributes = Collections.EMPTY_MAP;
  protected Map dynamicAttrUris = Collections.EMPTY_MAP;
  protected Map dynamicAttrHasELs = Collections.EMPTY_MAP;
  /** property name to setter, filled by doAfterInit */
  protected transient volatile Map setters;

  public void setTagClass(Class tagClass, String jspId)
  {
    this.tagClass = tagClass;
    this.jspId = jspId;
  }

  public void setTagClassName(String tagClassName)
  {
    this.tagClassName = tagClassName;
  }

  /** The translator tells whether the tag may be shared and has a fragment attribute; unused. */
  public void setShareTagEnabled(boolean shareTagEnabled)
  {
  }

  public void setHasFragmentAttr(boolean hasFragmentAttr)
  {
  }

  public void setAttributes(Map attributes)
  {
    this.attributes = attributes;
  }

  public void setAttributeTypes(Map attributeTypes)
  {
    this.attributeTypes = attributeTypes;
  }

  /**
   * Takes from the translator's OpenJspAVInfo of each value whether it holds EL (the infos are
   * not kept: the tree may be serialized). A request-time expression is Java code, which this
   * mode cannot run.
   */
  public void setAttrHasELs(Map attrHasELs) throws JavaCodeException
  {
    this.attrHasELs = hasELs(attrHasELs);
  }

  public void setDynamicAttributes(Map dynamicAttributes)
  {
    this.dynamicAttributes = dynamicAttributes;
  }

  public void setDynamicAttriUri(Map dynamicAttrUris)
  {
    this.dynamicAttrUris = dynamicAttrUris;
  }

  public void setDynamicAttrHasELs(Map dynamicAttrHasELs) throws JavaCodeException
  {
    this.dynamicAttrHasELs = hasELs(dynamicAttrHasELs);
  }

  private Map hasELs(Map avInfos) throws JavaCodeException
  {
    if (avInfos.isEmpty())
      return Collections.EMPTY_MAP;
    Map hasELs = new HashMap(avInfos.size());
    for (Iterator it = avInfos.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      OpenJspAVInfo av = (OpenJspAVInfo) e.getValue();
      if (av.isExpression() && !av.attributeValueHasEL())
        throw new JavaCodeException(tagClassName + " " + e.getKey() + ": "
                                    + ResourceBundle.getBundle("oracle.jsp.parse.LocalStrings")
                                      .getString("no_scripting"));
      hasELs.put(e.getKey(), Boolean.valueOf(av.attributeValueHasEL()));
    }
    return hasELs;
  }

  /** Called once the attributes are set: looks up the handler's setters. */
  public void doAfterInit()
  {
    Map found = new HashMap();
    try {
      BeanInfo info = Introspector.getBeanInfo(getTagClass());
      PropertyDescriptor[] pds = info.getPropertyDescriptors();
      for (int i = 0; i < pds.length; i++)
        if (pds[i].getWriteMethod() != null)
          found.put(pds[i].getName(), pds[i].getWriteMethod());
      setters = found;
    }
    catch (IntrospectionException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  protected Class getTagClass()
  {
    if (tagClass == null) {
      OracleJspNode root = this;
      while (root.parent != null)
        root = root.parent;
      try {
        tagClass = Class.forName(tagClassName, true, ((OracleJspFileNode) root).classLoader);
      }
      catch (ClassNotFoundException e) {
        throw new IllegalStateException(e.toString());
      }
    }
    return tagClass;
  }

  /** A new handler instance for one use of the tag. */
  protected JspTag newHandler() throws JspException
  {
    try {
      JspTag tag = (JspTag) getTagClass().newInstance();
      if (jspId != null && tag instanceof JspIdConsumer)
        ((JspIdConsumer) tag).setJspId(jspId);
      return tag;
    }
    catch (InstantiationException e) {
      throw new JspException(e);
    }
    catch (IllegalAccessException e) {
      throw new JspException(e);
    }
  }

  /** Sets the attributes and dynamic attributes of the request on the handler. */
  protected void setAttributes(JspTag tag, PageContext pc) throws JspException, IOException
  {
    if (setters == null)
      doAfterInit();
    for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String name = (String) e.getKey();
      Class type = (Class) attributeTypes.get(name);
      if (type == null)
        type = Object.class;
      Object value = attributeValue(pc, tag, e.getValue(), attrHasELs.get(name), type);
      Method setter = (Method) setters.get(name);
      if (setter == null)
        throw new JspException("No setter for attribute " + name + " in " + tagClassName);
      if (value instanceof String && type != String.class && type != Object.class)
        value = JspUtils.StringToType((String) value, setter.getParameterTypes()[0]);
      invoke(tag, setter, value);
    }
    for (Iterator it = dynamicAttributes.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry e = (Map.Entry) it.next();
      String name = (String) e.getKey();
      Object value = attributeValue(pc, tag, e.getValue(), dynamicAttrHasELs.get(name), Object.class);
      ((DynamicAttributes) tag).setDynamicAttribute((String) dynamicAttrUris.get(name), name, value);
    }
  }

  private Object attributeValue(PageContext pc, JspTag tag, Object value, Object hasEL, Class type)
    throws JspException, IOException
  {
    if (value instanceof OracleJspFragmentNode)
      return ((OracleJspFragmentNode) value).toFragment(pc, tag);
    if (value instanceof OracleJspAttributeNode)
      return ((OracleJspAttributeNode) value).getValue(pc, tag);
    if (Boolean.TRUE.equals(hasEL))
      return evaluate(pc, (String) value, type);
    return value;
  }

  private static void invoke(JspTag tag, Method setter, Object value) throws JspException
  {
    try {
      setter.invoke(tag, new Object[] { value });
    }
    catch (IllegalAccessException e) {
      throw new JspException(e);
    }
    catch (InvocationTargetException e) {
      throw new JspException(e.getTargetException());
    }
  }
}
