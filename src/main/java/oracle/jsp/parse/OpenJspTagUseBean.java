package oracle.jsp.parse;

import java.text.MessageFormat;

import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;
import oracle.jsp.runtime.tree.OracleJspUseBeanNode;

/** JSP TAG DESCRIPTION:
 * The useBean tag finds a bean in a scope, or creates it there, and declares it as a scripting
 * variable of the page.
 * <pre>
 * <useBean id="name" scope="page|request|session|application" class="className" />
 * <useBean id="name" scope="..." type="typeName" [class="className"] />
 * <useBean id="name" scope="..." type="typeName" beanName="beanName" />
 * <useBean id="name" ...> body </useBean>
 * </pre>
 * - scope defaults to page; session scope needs a page that takes part in a session.
 * - the variable is declared with type, or class when type is omitted.
 * - class and beanName may not both be given; beanName needs type. With neither, the bean must
 *   already exist in the scope.
 * - the body runs only when the bean was created by this tag, typically to set its properties
 *   (a setProperty inside may omit name).
 */
public class OpenJspTagUseBean extends OpenJspTagHandler
{
  /**
   * The order fixes the indices used below: 0 id, 1 scope, 2 class, 3 type, 4 beanName.
   */
  static private final OpenJspAVDesc avList[] = {
    new OpenJspAVDesc("id",       3,  true),
    new OpenJspAVDesc("scope",    1,  false, false,
                      new String[] { "page", "request", "session", "application" }),
    new OpenJspAVDesc("class",    5,  false),
    new OpenJspAVDesc("type",     5,  false),
    new OpenJspAVDesc("beanName", 11, false)
  };

  private boolean     entered;
  private JspBeanInfo outerUseBean;

  public OpenJspTagUseBean()
  {
    super();
    htmlTag = "useBean";
  }

  public OpenJspAVDesc[] getAVDescriptions()  { return avList;}

  /**
   * Checks the attribute combination, loads the declared type and enters the bean in the page's
   * bean table, so the tags that follow (setProperty in the body among them) can find it.
   */
  public String validateAttributeList(JspParseState st, OpenJspAVInfo avList[])
  {
    if (!avList[1].valueExists())
      avList[1].setStringValue("page");
    String id        = avList[0].getStringValue();
    String scope     = avList[1].getStringValue();
    String className = avList[2].getStringValue();
    String typeName  = avList[3].getStringValue();

    if (scope.equalsIgnoreCase("session") &&
        !JspUtils.translateBoolean(st.getDirectiveAttrValue("page", "session"), true))
      return msgs.getString("bad_session_scope");
    if (className != null && avList[4].valueExists())
      return msgs.getString("both_class_bean");
    if (avList[4].valueExists() && typeName == null)
      return msgs.getString("need_type");
    if (className == null && typeName == null)
      return msgs.getString("no_type_class");

    if (typeName == null)
      typeName = className;
    Class beanClass = JspUtils.convertStringToClass(st, typeName, true);
    if (beanClass == null)
      return MessageFormat.format(msgs.getString("no_bean_class"), typeName, getClass().getName());
    if (className != null && !className.equals(typeName)
        && JspUtils.convertStringToClass(st, className, true) == null)
      return MessageFormat.format(msgs.getString("no_bean_class"), className, getClass().getName());

    // The same id may be declared again with the same type, e.g. in both branches of an if; the
    // bean then counts as a duplicate and is found through the page context.
    JspBeanInfo old = st.beans.getBeanInfo(id);
    if (old != null && old.bean != beanClass)
      return MessageFormat.format(msgs.getString("seen_bean"), id);
    st.beans.addBean(id, beanClass);
    if (old != null)
      st.beans.getBeanInfo(id).setDuplicateBean(true);
    // a setProperty without name in the body sets this bean, until the end tag
    entered = true;
    outerUseBean = st.beans.setUseBean(st.beans.getBeanInfo(id));

    // The helper method of an enclosing custom tag must define request and application, which
    // the declaration synchronizes on.
    for (JspParseTag p = parent; p != null; p = p.parent)
      if (p instanceof OpenJspTagHandler)
        ((OpenJspTagHandler) p).containsUseBean = true;
    return null;
  }

  /**
   * At the end tag, a setProperty without name sets the bean of the enclosing useBean again.
   */
  public void validateTagParse(JspParseState st) throws JspParseException
  {
    super.validateTagParse(st);
    if (entered)
      st.beans.setUseBean(outerUseBean);
  }

  /**
   * Declares the variable and opens the blocks that run only when the bean is created; the body
   * is emitted inside them.
   */
  public void emitStart(JspEmitState st)
  {
    String typeName = getAV(3).valueExists() ? getAV(3).getStringValue()
                                             : getAV(2).getStringValue();
    String beanName = null;
    if (getAV(4).isJspAttribute())     // variable holding the emitted jsp:attribute
      beanName = getAV(4).getStringValue();
    else if (getAV(4).valueExists())
      beanName = getAV(4).getExpression();
    JspUtils.emitDeclaration(st,
                             getAV(0).getStringValue(),  // id
                             getAV(1).getStringValue(),  // scope
                             typeName,                   // declared type
                             getAV(2).getStringValue(),  // class to create, or null
                             beanName,                   // bean to instantiate, or null
                             getAV(4));
  }

  public void emitEnd(JspEmitState st)
  {
    JspUtils.emitEndDeclaration(st);
  }

  /**
   * The node that finds or creates the bean when the page runs as a tree (generic servlet mode).
   */
  public OracleJspNode createNode(OracleJspParseContext ctx, OracleJspNode parent)
    throws JavaCodeException
  {
    OracleJspUseBeanNode n = new OracleJspUseBeanNode();
    n.setParent(parent);
    n.setBean(getAV(0).getStringValue(), getAV(1).getStringValue(), getAV(2).getStringValue());
    if (getAV(4).getJspAttributeNode() != null)
      n.setBeanName(getAV(4).getJspAttributeNode().createNode(ctx, n), false);
    else if (getAV(4).valueExists())
      n.setBeanName(getAV(4).getOriginalString(false), getAV(4).attributeValueHasEL());
    n.setChildren(JspUtils.createChildNodes(ctx, n, body));
    n.setFunctionMapper(fnMapper);
    return n;
  }
}
