/*
 * Turns one custom-tag element found by the JSP parser into either generated Java source or a
 * runtime tree node. The constructor resolves the tag's descriptor, taglib URI and handler class,
 * and sorts the handler into one of five kinds. Next, validateAttributeList and getDefinedObjects
 * build the attribute data, the scripting variables and the handler variable name, and
 * validateTagParse resolves a setter for each attribute. During emission, emitTagStart, the body
 * emitters and emitEnd write the handler lifecycle calls either inline or into private helper
 * methods. The emit state's declaredVars table and prevDepth are shared across tags so that a
 * scripting variable is not declared twice in one Java scope. createNode is the other output path:
 * it builds a runtime node from the same attribute and body data.
 */
package oracle.jsp.parse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspIdConsumer;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.TryCatchFinally;
import javax.servlet.jsp.tagext.VariableInfo;

import oracle.jsp.runtime.tree.OracleJspAttributeNode;
import oracle.jsp.runtime.tree.OracleJspBodyTagNode;
import oracle.jsp.runtime.tree.OracleJspClassicTagNode;
import oracle.jsp.runtime.tree.OracleJspCustomTagNode;
import oracle.jsp.runtime.tree.OracleJspFragmentNode;
import oracle.jsp.runtime.tree.OracleJspIterationTagNode;
import oracle.jsp.runtime.tree.OracleJspNode;
import oracle.jsp.runtime.tree.OracleJspParseContext;
import oracle.jsp.runtime.tree.OracleJspSharedTagNode;
import oracle.jsp.runtime.tree.OracleJspSimpleTagNode;
import oracle.jsp.tagext.SharedTag;
import oracle.jsp.tagext.SharedTagInfo;

/**
 * Parse-tree tag whose handler class comes from a tag library descriptor. Once its attributes are
 * validated, it adds itself to the parse state's jspRTTagList.
 */
public class JspRTTag extends OpenJspTagHandler
{
  /**
   * Handler kinds, chosen by setTagFlags. They decide which lifecycle calls are emitted and which
   * runtime node class createNode builds.
   */
  private static final int TAG_TAG            = 1;
  private static final int TAG_ITERATION_TAG  = 2;
  private static final int TAG_BODY_TAG       = 3;
  private static final int TAG_SIMPLE_TAG     = 4;
  private static final int TAG_SHARED_TAG     = 5;
  /**
   * Shared immutable placeholders. createNode and putValueInMapOfSize test map references against
   * EMPTY_MAP to decide when a real map must be allocated, so an ordinary empty map must not be
   * used in its place.
   */
  private static final Map EMPTY_MAP = Collections.unmodifiableMap(new HashMap(0));
  private static final List EMPTY_LIST = Collections.unmodifiableList(new ArrayList(0));

  /**
   * Name of the int variable holding the result of doStartTag().
   */

  protected static final String COMMON_STARTEVAL = "__jsp_tag_starteval";
  /**
   * Printed once near the top of each classic-tag helper method, so the assignment written by
   * emitRTTagStart has a variable to store into.
   */
  protected static final String COMMON_STARTEVAL_DECLARATION="int "+COMMON_STARTEVAL+";";
  /**
   * Prefix of handler variable names under compile-time tag reuse, followed by the sequence id
   * from the parse state; for example, id 3 gives "_ctru3".
   */
  protected static final String TAG_HANDLER_NAME_CT_REUSE = "_ctru";
  /**
   * Name of the JspTag array parameter of helper methods. Inside fragment classes it is indexed by
   * tagHandlerSeqIdUsed to fetch this tag's handler.
   */
  protected static final String CLASSIC_TAGS_ARRAY = "__ojsp_classicTags";
  /**
   * Decided in emitRTTagStart from the finallyPopBody setting and read again in emitRTTagEnd to
   * close the try around pushBody and popBody, so both methods must run for the same tag.
   */
  private   boolean       pushbody_try_flag = false;
  private   boolean       implementsDynamicAttributes = false;
  /**
   * False only when the body content is "empty"; in that case validateTagParse reports a parse
   * error if the tag has a body.
   */
  private   boolean       allowsBodyFlag;
  private   boolean       bodyContentScriptless;
  /**
   * Set when the handler class implements TryCatchFinally. Start and end emission then wrap the
   * handler calls in try, catch and finally, and descendants pick this tag as their
   * tryCatchParentTag.
   */
  private   boolean       tryCatchFinallyFlag;
  private   boolean       isTagFile = false;
  /**
   * True for a SharedTagInfo descriptor or a SharedTag handler; passed on to the runtime node by
   * createNode.
   */
  private   boolean       shareable = false;
  private   boolean       implIdConsumer = false;
  /**
   * Only ever set to COMMON_STARTEVAL here, so all classic tags in one generated method assign
   * their doStartTag result to the same int variable.
   */
  private   String        tagStartEvalVarName =COMMON_STARTEVAL;

  private   TagInfo       tagInfo;
  private   JspParseState parseState;
  private   String        fullTagName;
  private   OpenJspAVDesc[] avDesc;
  private   String        tagClassName;
  private   Class         tagClass;
  private   int           tagFlag;
  private   int           tagVarCount;
  /**
   * Handler variable in the generated code. The constructor sets "_handler_N"; under reuse,
   * getDefinedObjects replaces it with the reuse name. It also serves as the helper-name prefix
   * and as the jspId.
   */
  private   String        tagVarName;
  /**
   * Set on the first call to getHelperCallExpr, so the call site and the signature printed by
   * emitHelperSignature use the same method name.
   */
  private   String        tagHelperMethodName;
  /**
   * Setter info per descriptor index, filled by getSetProperties. An entry is null when its
   * attribute has neither a value nor a jsp:attribute, and createNode and emitRTTagStart rely on
   * the index lining up with avInfo.
   */
  private   JspBeanPropertyInfo[]
                          propsInfo;
  private   String        classAttrSetStr;
  // Used for reduceServiceMethodSize: when true, this tag is emitted inline
  // instead of into a helper method
  private   boolean        skipHelperMethod;
  private   String        jspVersion;
  /**
   * Stays -1 unless getDefinedObjects obtains a reuse sequence id from the parse state.
   */
  private   int           tagHandlerSeqIdUsed=-1;
  /**
   * Number of custom-tag ancestors whose reuse key equals this tag's key, computed in
   * getDefinedObjects.
   */
  private   int           sameUsageDepth = -1;
  /**
   * Number of custom-tag ancestors. It is stored as the depth value in declaredVars and compared
   * with emitState.prevDepth.
   */
  private   Integer       curDepth = new Integer(0);
  /**
   * Built once by convertAttrData. It maps each attribute name either to its literal string value
   * or to TagData.REQUEST_TIME_VALUE.
   */
  private   TagData       tagAttrData;
  /**
   * Scripting variables from the TLD and from TagExtraInfo, merged in getDefinedObjects; null when
   * neither source yields any.
   */
  private   VariableInfo[]
                          tagVars;
  /**
   * TLD variables with name-from-attribute resolved to actual names, built by
   * validateAttributeList.
   */
  private   VariableInfo[]
                          tagTLDConvertedVars;
  private   JspParsePosition
                          savedPos;
  /**
   * Definitions returned by getDefinedObjects: the handler variable (when not reused) plus NESTED
   * and AT_BEGIN variables.
   */
  private   OpenJspDefineItem[]
                          beforeObjectsList;
  /**
   * AT_END variable definitions, exposed through getDefinedAfterObjects.
   */
  private   OpenJspDefineItem[]
                          afterObjectsList;
  private   HashSet tryCatchChildrenTagSet; // unused by default, used only if compileTimeTagReleaseReuse
  /**
   * Set by determineSameUsageDepth and null when there is none. Under release reuse, this tag's
   * handler name is added to that ancestor's tryCatchChildrenTagSet so the ancestor's finally
   * block releases it.
   */
  private   JspRTTag tryCatchParentTag; // nearest parent TryCatchFinally tag, if any
  private   String        tagFilePath;
  /**
   * Taglib URI returned by setTagURI, or null when no taglib entry matched the prefix.
   */
  private   String        uri; // used for refering to this JspRTTag's associated URI


  /**
   * Constructor that also records the tag file path.
   */
  public JspRTTag(TagInfo tagInfo, JspParseState parseState,
                       boolean isTagFile,
                        String tagFilePath,
                        String prefix) throws JspParseException
  {
    // The path is recorded even when the delegated constructor returned early after a reported
    // error.
    this(tagInfo, parseState, prefix, isTagFile);
    this.tagFilePath=tagFilePath;
  }

  /**
   * The <code>isTagFile</code> param indicates if this tag was encountered as a tag file.
   */
  public JspRTTag(
    TagInfo tagInfo, JspParseState parseState, String prefix,
    boolean isTagFile) throws JspParseException
  {
    // Stored before anything else, so getInvalid still works on an instance whose construction
    // stopped early.
    this.tagInfo = tagInfo;

    if(tagInfo instanceof OracleTagInfo)
    {
      // An invalid descriptor is reported. Construction stops only if throwParseException returns
      // true; otherwise it goes on with the remaining setup.
      if( ((OracleTagInfo)tagInfo).getInvalid() && parseState.throwParseException(
        new JspParseException(parseState,
                        msgs.getString("error_parsing_custom_tag")
                        + tagInfo.getTagName()
                        + " " + (((OracleTagInfo)tagInfo).getErrMsg()).toString())))
        return;
    }

    this.parseState = parseState;
    // An absent or empty prefix is looked up under the "#default" taglib key.
    if (prefix == null || prefix.equals(""))
      uri = setTagURI("#default");
    else
      uri = setTagURI(prefix);

    // Must follow setTagURI, because convertAttrDesc copies the jspVersion that setTagURI records
    // into each descriptor.
    convertAttrDesc(parseState);
    htmlTag = tagInfo.getTagName();
    // For example, prefix "c" and tag "out" give "c:out", the name used in error messages.
    fullTagName = prefix + ":" + htmlTag;
    tagClassName = tagInfo.getTagClassName();

    // The normal lookup comes first; only a tag file whose class is still missing tries the
    // configured class loader.
    tagClass = JspUtils.loadClass(tagClassName, parseState);
    if (tagClass == null && isTagFile)
    {
      // fall back to the configured class loader for tag files

      try
      {
        // A ClassNotFoundException here is reported as excluded_tag_class with the exception
        // attached.
        tagClass = parseState.parms.classLoader.loadClass(tagClassName);
      }
      catch (ClassNotFoundException ex)
      {
        if (parseState.throwParseException(
                       new JspParseException(parseState,
                                             MessageFormat.format(msgs.getString("excluded_tag_class"),
                                                                  fullTagName, tagClassName),
                                             ex)))
          return;
      }
    }
    // Reached by non-tag-file tags whose class was not found, and by tag files when the error
    // above did not stop construction.
    if (tagClass == null)
      if (parseState.throwParseException(
                      new JspParseException(parseState,
                                            MessageFormat.format(msgs.getString("excluded_tag_class"),
                                                                 fullTagName, tagClassName))))
        return;

    // Needs tagClass. If the class is still null here, the isAssignableFrom checks inside will not
    // work on it.
    setTagFlags(tagClass, isTagFile);
    // Simple tags may not declare JSP body content. This test is case-sensitive, unlike the
    // body-content tests in setTagFlags.
    if (isSimpleTag() && tagInfo.getBodyContent().equals("JSP"))
      if (parseState.throwParseException(
                       new JspParseException(parseState,
                                             MessageFormat.format(msgs.getString("simple_not_jsp"),
                                                                  tagClassName))))
        return;

    // Without compile-time reuse, or for simple tags, each instance gets a fresh counter-based
    // name, for example count 7 gives "_handler_7". Reused classic handlers get their name later,
    // in getDefinedObjects.
    if (!parseState.parms.compileTimeTagReuse || isSimpleTag())
    {
      tagVarCount = parseState.getVarCount();
      tagVarName = "_handler_" + tagVarCount;
    }

    // Marks that the page has at least one non-simple tag.
    if (!isSimpleTag() && !parseState.containsClassicTag)
      parseState.containsClassicTag = true;
  }

  /**
   * Records the handler kind and body-content flags. These control emission and node creation for
   * the life of this instance.
   */
  private void setTagFlags(Class aTagClass, boolean isATagFile)
                throws JspParseException
  {
    isTagFile = isATagFile;
    shareable = tagInfo instanceof SharedTagInfo;
    // In the servlet API BodyTag extends IterationTag, so BodyTag is tested first. The first
    // matching interface wins, and anything that matches none of them is a plain Tag.
    if (BodyTag.class.isAssignableFrom(aTagClass))
      tagFlag = TAG_BODY_TAG;
    else if (IterationTag.class.isAssignableFrom(aTagClass))
      tagFlag = TAG_ITERATION_TAG;
    else if (SimpleTag.class.isAssignableFrom(aTagClass))
      tagFlag = TAG_SIMPLE_TAG;
    else if (SharedTag.class.isAssignableFrom(aTagClass))
    {
      tagFlag = TAG_SHARED_TAG;
      shareable = true;
    }
    else
      tagFlag = TAG_TAG;
    // Records whether the handler implements DynamicAttributes.
    implementsDynamicAttributes =
      DynamicAttributes.class.isAssignableFrom(aTagClass);
    // A TLD that allows dynamic attributes requires a handler implementing DynamicAttributes;
    // otherwise dynamic_attributes_not_implemented is reported.
    if (tagInfo.hasDynamicAttributes() && !implementsDynamicAttributes)
      if (parseState.throwParseException(
                      new JspParseException(parseState,
                                            MessageFormat.format(msgs.getString(
          "dynamic_attributes_not_implemented"), tagClassName))))
        return;

    tryCatchFinallyFlag = TryCatchFinally.class.isAssignableFrom(aTagClass);
    // The only place the set is allocated. getDefinedObjects adds descendant handler names to it,
    // and emitRTTagEnd releases each of them in the finally block.
    if(tryCatchFinallyFlag && parseState.parms.compileTimeTagReleaseReuse)
    {
      tryCatchChildrenTagSet = new HashSet();
    }

    // Body content is compared case-insensitively: "empty" forbids a body, "tagdependent" makes
    // the body plain text, and "scriptless" turns on scriptingDisallowed.
    allowsBodyFlag = !tagInfo.getBodyContent().equalsIgnoreCase("empty");
    bodyIsText = tagInfo.getBodyContent().equalsIgnoreCase("tagdependent");
    bodyContentScriptless = (tagInfo.getBodyContent().equalsIgnoreCase
                             ("scriptless"));
    if(bodyContentScriptless)
      scriptingDisallowed = true;
    // Id consumers get their handler variable name as jspId, both in generated source and in
    // createNode.
    implIdConsumer = JspIdConsumer.class.isAssignableFrom(aTagClass);
  }

  protected boolean implementsJspIdConsumerInterface()
  {
    return implIdConsumer;
  }

  protected boolean getScopeSensitive()// Scope OracleJspNode override
  {
    return false;
  }

  /**
   * Always true at parse time; the TLD "empty" restriction is checked afterwards by
   * validateTagParse.
   */
  public boolean allowsBody()
  {
    return true;
  }

  /**
   * Indicates whether this tag is emitted inline instead of into a helper method.
   */
  public boolean isSkipHelperMethod()
  {
    return skipHelperMethod;
  }
  public void setSkipHelperMethod(boolean skipHelperMethod)
  {
    this.skipHelperMethod = skipHelperMethod;
  }

  public String getTagClassName()
  {
    return tagClassName;
  }

  public OpenJspAVDesc[] getAVDescriptions()
  {
    return avDesc;
  }

  /**
   * Builds one descriptor per TLD attribute, in TLD order. That index order is shared with avInfo,
   * propsInfo and getAV(i). It runs only while avDesc is null, and an invalid descriptor leaves
   * avDesc null.
   */
  private void convertAttrDesc(JspParseState st) throws JspParseException
  {
    if(tagInfo instanceof OracleTagInfo && ((OracleTagInfo)tagInfo).getInvalid())// invalid tag info
      return;
    if (avDesc == null)
    {
      TagAttributeInfo[] attrs = tagInfo.getAttributes();
      int avType;
      if (attrs == null)
        attrs = new TagAttributeInfo[0];

      // A null attribute array becomes zero descriptors, so later loops over avDesc simply do
      // nothing.
      avDesc = new OpenJspAVDesc[attrs.length];
      for (int i = 0; i < attrs.length; i++)
      {
        if (attrs[i].canBeRequestTime())
          avType = 11;
        else
          avType = 1;
        avDesc[i] = new OpenJspAVDesc(attrs[i].getName(), avType,
                                      attrs[i].isRequired(), true, null,
                                      attrs[i].isFragment());
        // jspVersion is null when setTagURI found no taglib entry, and the descriptor then keeps
        // its own default.
        if (jspVersion != null)
          avDesc[i].setJspVersion(jspVersion);
        if(attrs[i].isDeferredValue())
        {
          avDesc[i].setDeferredValue(true);
          avDesc[i].setDeferredValueTypeName(attrs[i].getExpectedTypeName());
        }
        if(attrs[i].isDeferredMethod())
        {
          avDesc[i].setDeferredMethod(true);
          avDesc[i].setMethodSignature(attrs[i].getMethodSignature());
          // Creates a MethodSignature bound to this descriptor and parses the signature string set
          // just above, reporting errors through st.
          avDesc[i].methodSignature = avDesc[i].new MethodSignature();
          avDesc[i].methodSignature.parseMethodSignature(st);
        }
      }
    }
  }

  /**
   * Builds TagData once. For example, a quoted literal name "x" is stored as x, while a scripting
   * expression or EL in a jsp:attribute body becomes REQUEST_TIME_VALUE. Attributes with neither a
   * value nor a jsp:attribute element get no entry.
   */
  private void convertAttrData(OpenJspAVInfo[] avList)
  {
    if (tagAttrData == null)
    {
      Hashtable attrsTable = new Hashtable();
      for (int i = 0; i < avList.length; i++)
      {
        String attrName = avList[i].desc.name;
        String attrValue = avList[i].getStringValue();
        Object attrObjValue = null;
        boolean gotAttr = false;
        boolean isReqTimeVal = false;
        String keyName = null;
        // A jsp:attribute element has a translation-time value only when its body is exactly one
        // text child without EL. A null, empty or multi-child body counts as a request-time value.
        if (attrValue == null && avList[i].isJspAttribute())
        {
          OpenJspTagAttribute n = avList[i].getJspAttributeNode();
          gotAttr = true;
          if (n.body != null && n.body.size() == 1)
          {
            JspParseTag tag = (JspParseTag)n.body.elementAt(0);
            if (tag instanceof JspParseTagText)
            {
              JspParseTagText stag = (JspParseTagText)tag;
              if (!stag.hasEL())
                attrValue = stag.getString();
              else // hasELs:
                isReqTimeVal = true;
            }
            else // a single action or scripting element
              isReqTimeVal = true;
          }
          else // we do not have 1 line of text ==> have scripting elements:
          {
            isReqTimeVal = true;
          }
        }
        // gotAttr keys jsp:attribute entries even when their value is only known at request time.
        if (attrValue != null || gotAttr)
          keyName = attrName;
        // Surrounding quotes are stripped, so the text "abc" written with its quotes becomes abc.
        if (attrValue != null && JspUtils.valueIsQuoted(attrValue))
          attrValue = attrValue.substring(1, attrValue.length() - 1);
        attrObjValue = attrValue;
        // An expression value always wins over any literal string captured above.
        if (avList[i].isExpression() || isReqTimeVal)
          attrObjValue = TagData.REQUEST_TIME_VALUE;
        if (keyName != null)
          attrsTable.put(keyName, attrObjValue);
      }
      tagAttrData = new TagData(attrsTable);
    }
  }

  /**
   * Returns null on success or an error message on failure. It must run before getDefinedObjects,
   * which reads tagAttrData and tagTLDConvertedVars. The current parse position is copied into
   * savedPos.
   */
  public String validateAttributeList(JspParseState st, OpenJspAVInfo[] avList)
  {
    convertAttrData(avList);
    savedPos = new JspParsePosition(st.position);
    st.jspRTTagList.addElement(this);

    // A TLD without variables yields an empty converted array rather than null.
    TagVariableInfo[] tagTLDVars = tagInfo.getTagVariableInfos();
    if (tagTLDVars == null)
      tagTLDVars = new TagVariableInfo[0];
    tagTLDConvertedVars = new VariableInfo[tagTLDVars.length];

    for (int i = 0; i < tagTLDVars.length; i++)
    {
      // A name-from-attribute variable takes its name from a compile-time String value. For
      // example, var="row" declares a variable named row, while an expression or a missing
      // attribute returns the error message.
      String nameFromAttr = tagTLDVars[i].getNameFromAttribute();
      String varName;
      // An early return here leaves later entries of tagTLDConvertedVars null.
      if (nameFromAttr != null)
      {
        Object attrValue = tagAttrData.getAttribute(nameFromAttr);
        if (attrValue == null
            || attrValue == TagData.REQUEST_TIME_VALUE
            || !(attrValue instanceof String))
          return "There is no compile-time value for attribute " +
                 nameFromAttr + " for tag " + fullTagName +
                 ", which is required for " +
                 "\"name-from-attribute\" in the corresponding TLD.";
        varName = (String)attrValue;
      }
      else
      {
        varName = tagTLDVars[i].getNameGiven();
      }

      // The converted variable keeps the TLD class, declare flag and scope, and only the name is
      // resolved.
      tagTLDConvertedVars[i] =
        new VariableInfo(varName, tagTLDVars[i].getClassName(),
                         tagTLDVars[i].getDeclare(), tagTLDVars[i].getScope());
    }

    return null;
  }

  /**
   * Merges scripting variables and builds the before and after definition lists. When both sources
   * exist, TLD variables come first and TagExtraInfo variables follow. It also fixes the reuse
   * key, the reuse depth, the TryCatchFinally ancestor and, under reuse, the handler variable
   * name.
   */
  public OpenJspDefineItem[] getDefinedObjects()
  {
    if (tagClassName == null)
      return null;

    TagExtraInfo tei = tagInfo.getTagExtraInfo();
    VariableInfo[] justTagVars = null;
    // With a TagExtraInfo but no TLD variables, only the TagExtraInfo result is used. Without a
    // TagExtraInfo, the TLD variables are copied, possibly as an empty array.
    if (tei == null || tagTLDConvertedVars.length == 0)
    {
      // tagVars stays null when the TagExtraInfo returns null or no variables.
      if (tei != null)
      {
        justTagVars = tagInfo.getVariableInfo(tagAttrData);
        if (justTagVars != null && justTagVars.length > 0)
        {
          tagVars = new VariableInfo[justTagVars.length];
          System.arraycopy(justTagVars, 0, tagVars, 0, justTagVars.length);
        }
      }
      else
      {
        tagVars = new VariableInfo[tagTLDConvertedVars.length];
        System.arraycopy(tagTLDConvertedVars, 0, tagVars,
                         0, tagTLDConvertedVars.length);
      }
    }
    else
    {
      justTagVars = tagInfo.getVariableInfo(tagAttrData);
      if (justTagVars != null && justTagVars.length > 0)
      {
        tagVars =
          new VariableInfo[tagTLDConvertedVars.length + justTagVars.length];
        System.arraycopy(tagTLDConvertedVars, 0, tagVars, 0,
                         tagTLDConvertedVars.length);
        System.arraycopy(justTagVars, 0, tagVars, tagTLDConvertedVars.length,
                         justTagVars.length);
      }
      else
      {
        tagVars = new VariableInfo[tagTLDConvertedVars.length];
        System.arraycopy(tagTLDConvertedVars, 0, tagVars,
                         0, tagTLDConvertedVars.length);
      }
    }

    // Vectors collect the definitions before they are copied into fixed arrays at the end.
    Vector beforeList = new Vector();
    Vector afterList = new Vector();

    // Reuse key made of the class name plus the names of attributes that have values (in the
    // start tag or by jsp:attribute), in descriptor order, for example "p.MyTag id name". It must
    // be set before determineSameUsageDepth, which compares it with the ancestors' keys.
    classAttrSetStr = tagClassName;
    for (int i = 0; i < avDesc.length; i++)
    {
      OpenJspAVInfo av = getAV(i);

      // An attribute counts toward the key when it has a value or a jsp:attribute node, so the
      // same class with different attribute sets gets different keys.
      if (av.valueExists() || av.getJspAttributeNode() != null)
        classAttrSetStr =
          classAttrSetStr + " " + avDesc[i].name;
    }

    // Also sets tryCatchParentTag as a side effect, which the reuse branch below reads.
    sameUsageDepth = determineSameUsageDepth();

    // Under reuse, the parse state picks a sequence id from the key, class, depth and id-consumer
    // flag, and the handler gets a "_ctru" name. That handler is not added to beforeList.
    if (parseState.parms.compileTimeTagReuse && !isSimpleTag())
    {
      tagHandlerSeqIdUsed =
        parseState.getTagHandlerSeqIdUsed(classAttrSetStr,
                                          tagClassName,
                                          sameUsageDepth,
                                          implementsJspIdConsumerInterface());
      tagVarName = TAG_HANDLER_NAME_CT_REUSE + tagHandlerSeqIdUsed;
      // When the nearest TryCatchFinally ancestor exists and release reuse is on, the name is
      // registered so that the ancestor's finally block releases this handler.
      if (tryCatchParentTag != null
          && parseState.parms.compileTimeTagReleaseReuse)
      {
        tryCatchParentTag.tryCatchChildrenTagSet.add(tagVarName);
      }
    }
    else
    {
      // Without reuse, the handler variable itself becomes a definition with scope 10 in
      // beforeList.
      OpenJspDefineItem tagVarItem =
        new OpenJspDefineItem(tagVarName, tagClassName);
      tagVarItem.setScope(10);
      beforeList.addElement(tagVarItem);
    }

    if (tagVars != null)
    {
      for (int i = 0; i < tagVars.length; i++)
      {
        // Only variables with declare set and a loadable class produce definitions; the others are
        // skipped.
        if (tagVars[i].getDeclare() &&
            JspUtils.loadClass(tagVars[i].getClassName(), parseState) != null)
        {
          OpenJspDefineItem varItem =
            new OpenJspDefineItem(tagVars[i].getVarName(), tagVars[i].getClassName());

          // NESTED and AT_BEGIN variables go into the before list, AT_END into the after list, and
          // any other scope is ignored.
          switch (tagVars[i].getScope())
          {
          case VariableInfo.NESTED:
            varItem.setScope(10);
            beforeList.addElement(varItem);
            break;

          case VariableInfo.AT_BEGIN:
            varItem.setScope(1);
            beforeList.addElement(varItem);
            break;

          // AT_END definitions are returned separately, through getDefinedAfterObjects.
          case VariableInfo.AT_END:
            varItem.setScope(1);
            afterList.addElement(varItem);
            break;

          default:
            break;
          }
        }
      }
    }

    // Both arrays are replaced on every call, so the latest call's result is what the getters
    // return.
    beforeObjectsList = new OpenJspDefineItem[beforeList.size()];
    beforeList.copyInto(beforeObjectsList);

    afterObjectsList = new OpenJspDefineItem[afterList.size()];
    afterList.copyInto(afterObjectsList);

    // Only the before list is returned; callers get the after list separately.
    return beforeObjectsList;
  }

  public void validateTagParse(JspParseState st) throws JspParseException
  {
    // A body on a tag whose TLD says "empty" is reported as no_slash with the tag name.
    if (!allowsBodyFlag && hasBody())
      if (st.throwParseException(
                       new JspParseException(st,
                                             MessageFormat.format(msgs.getString("no_slash"),
                                                                  getTagName()))))
        return;

    // Runs even when the body error was not fatal, and it needs tagVarName to be final by now.
    getSetProperties();
  }

  // callback from JspParseState:
  public void validateTextBody(JspParseState st, String bodyText)
    throws JspParseException
  {
    // The whole body text becomes one text child with escaping off and is added after any existing
    // children.
    JspParseTagText tTag = new JspParseTagText(this);
    tTag.setEscapeEnabled(false);
    tTag.addLine(bodyText);
    body.addElement(tTag);
  }

  public OpenJspDefineItem[] getDefinedAfterObjects()
  {
    return afterObjectsList;
  }

  /**
   * For each tag variable of the given scope, it prints a declaration initialised to null (when
   * declare is set and the variable is not yet declared) and/or a sync line that reads the
   * variable back from pageContext.findAttribute. Declarations made outside helpers are recorded
   * in declaredVars with their depth.
   */
  private void emitDeclarationAndSync(JspEmitState emitState, int scope,
                                     boolean declare, boolean sync)
  {
    int i;
    if (tagVars != null)
    {
      for (i = 0; i < tagVars.length; i++)
      {
        if (tagVars[i].getScope() == scope)
        {
          String className = tagVars[i].getClassName();
          String varName = tagVars[i].getVarName();
          // Recomputed for each matching variable, although the depth cannot change inside this
          // loop.
          curDepth = determineCurDepth();
          if (declare && tagVars[i].getDeclare())
          {
            // Only ancestors emitted inline count, because helper-method ancestors have their own
            // Java scope.
            boolean hasParSameVar = hasParentWithSameVar(varName);
            // within a helper method, simply declare as normal
            if (scope == VariableInfo.AT_BEGIN && (emitState.isHelperActive() || ( !hasParSameVar && !emitState.declaredVars.containsKey(varName))))
            {
              // AT_BEGIN: inside a helper it is always declared, because each helper is a separate
              // method. Outside, it is declared only when no inline ancestor and no earlier
              // declaration owns the name, and then recorded with its depth.
              emitState.iprintln(className + " " + varName + " = null;");
              if (!emitState.isHelperActive())
                emitState.declaredVars.put(varName, curDepth);
            }
            // NESTED is declared inside the tag's own block and is not recorded, because it goes
            // out of scope when that block closes.
            if (scope == VariableInfo.NESTED && (!hasParSameVar &&  !emitState.declaredVars.containsKey(varName)))
            {
              emitState.iprintln(className + " " + varName + " = null;");
            }
            // AT_END variables are declared in the outer scope
            if (scope == VariableInfo.AT_END &&  !emitState.declaredVars.containsKey(varName))
            {
              // AT_END skips the ancestor check, because it is declared after the tag's closing
              // brace.
              emitState.iprintln(className + " " + varName + " = null;");
              if (!emitState.isHelperActive())
                emitState.declaredVars.put(varName, curDepth);
            }
          }
          // For example, variable row of class java.lang.String prints: row = (java.lang.String)
          // pageContext.findAttribute("row");
          if (sync)
            emitState.iprintln(varName + " = (" + className +
                               ") pageContext.findAttribute(" + "\"" +
                               varName + "\"" + ");");
        }

      }
    }
  }

  /**
   * Builds the runtime-tree counterpart of this tag: the node class for its handler kind, the
   * attribute maps, the children and the function mapper. Attribute lookups rely on avInfo and
   * propsInfo sharing one index order.
   */
  public OracleJspNode createNode(OracleJspParseContext context,
                                  OracleJspNode parent)
       throws JavaCodeException
  {
    OracleJspCustomTagNode node = null;

    // Pick the node type that matches the tag handler kind
    if (tagFlag == TAG_BODY_TAG)
      node = new OracleJspBodyTagNode();
    else if (tagFlag == TAG_ITERATION_TAG)
      node = new OracleJspIterationTagNode();
    else if (tagFlag == TAG_TAG)
      node = new OracleJspClassicTagNode();
    else if (tagFlag == TAG_SIMPLE_TAG)
    {
      // Tag-file simple tags get the name-from-attribute alias map, which is null when no alias
      // has a value.
      node = new OracleJspSimpleTagNode();
      if(isTagFile) ( (OracleJspSimpleTagNode) node).setAliasMap(getAliasMap());
    }
    else
    {
      // Every remaining kind is a shared tag, which gets the parse-time page context.
      node = new OracleJspSharedTagNode();
      ((OracleJspSharedTagNode)node).setParseTimePageContext(context.getPageContext());
    }

    // Passes the shareable flag; for a shared tag that flag is true.
    node.setShareTagEnabled(shareable);

    node.setParent(parent);
    node.setTagClassName(tagClassName);
    // Id consumers receive their handler variable name as the id, and all other handlers receive
    // null.
    String jspid = implementsJspIdConsumerInterface() ? tagVarName : null;
    node.setTagClass(tagClass, jspid);

    // Each map starts as EMPTY_MAP and becomes a real HashMap, sized to avInfo.length, on its
    // first put.
    Map attrTypes = EMPTY_MAP;
    Map attributes = EMPTY_MAP;
    Map attrHasELs = EMPTY_MAP;
    Map dynamicAttributes = EMPTY_MAP;
    Map dynamicAttrUris = EMPTY_MAP;
    Map dynamicAttrHasELs = EMPTY_MAP;
    for (int i = 0; i < avInfo.length; i++)
    {
      final OpenJspAVInfo av = avInfo[i];
      final String name = av.desc.name;
      String value = null;
      // Plain values are stored as strings. In XML-syntax source, the original string is kept for
      // later processing.
      if (av.valueExists())
      {
        // If the original file is in xml format,
        // give original string value to runtime.tree for further processing.
        value = av.getOriginalString(xmlSrcElem != null);
        // Dynamic attributes are keyed by name, together with this tag's URI and their AVInfo.
        if (av.isDynamicAttribute())
        {
          dynamicAttributes = putValueInMapOfSize(dynamicAttributes, name, value, avInfo.length);
          dynamicAttrUris = putValueInMapOfSize(dynamicAttrUris, name, getTagURI(), avInfo.length);
          dynamicAttrHasELs = putValueInMapOfSize(dynamicAttrHasELs, name, av, avInfo.length);
        }
        else
        {
          // Declared attributes record their setter type from propsInfo[i] and keep the AVInfo
          // itself in attrHasELs.
          attributes = putValueInMapOfSize(attributes, name, value, avInfo.length);
          attrTypes = putValueInMapOfSize(attrTypes, name, propsInfo[i].type, avInfo.length);
          attrHasELs = putValueInMapOfSize(attrHasELs, name, av, avInfo.length);
        }
      }
      else
      {
        // With no direct value, only a jsp:attribute element can supply the attribute.
        OpenJspTagAttribute jspAttribute;
        if ( (jspAttribute = av.getJspAttributeNode()) != null)
        {
          // Node will exist only for JSP attributes, whose content could contain
          // 1 or more sub-elements
          if (attributes == EMPTY_MAP)
            attributes = new HashMap(avInfo.length);
          // Fragment attributes become fragment nodes built from the jsp:attribute body and mark
          // the node as having a fragment attribute.
          if (av.desc.isFragment)
          {
            node.setHasFragmentAttr(true);
            OracleJspFragmentNode fragNode = jspAttribute.createFragNode(context, node, jspAttribute.body);
            attributes.put(name, fragNode);
          }
          else
          {
            // Non-fragment jsp:attribute elements become attribute nodes. Dynamic ones go into the
            // dynamic maps instead of attributes.
            OracleJspAttributeNode attrNode = (OracleJspAttributeNode)jspAttribute.createNode(context, node);
            if (av.isDynamicAttribute())
            {
              dynamicAttributes = putValueInMapOfSize(dynamicAttributes, name, attrNode, avInfo.length);
              dynamicAttrUris = putValueInMapOfSize(dynamicAttrUris, name, getTagURI(), avInfo.length);
            }
            else
              attributes.put(name, attrNode);
          }
          // The setter type is recorded for every jsp:attribute, including fragments and dynamic
          // ones.
          attrTypes = putValueInMapOfSize(attrTypes, name, propsInfo[i].type, avInfo.length);
        }
      }
    }
    //Attributes are set now. Adjust the size of the set Maps to get rid of unused capacity
    node.setAttributes(adjustMapSize(attributes));
    node.setAttributeTypes(adjustMapSize(attrTypes));
    node.setAttrHasELs(adjustMapSize(attrHasELs));
    node.setDynamicAttributes(adjustMapSize(dynamicAttributes));
    node.setDynamicAttriUri(adjustMapSize(dynamicAttrUris));
    node.setDynamicAttrHasELs(adjustMapSize(dynamicAttrHasELs));

    // Runs after all attribute maps are set and before the children are created.
    node.doAfterInit();
    List childNodes = JspUtils.createChildNodes(context, node, body);

    // A null or empty child list is replaced by the shared EMPTY_LIST.
    if(childNodes == null || childNodes.isEmpty())
      childNodes = EMPTY_LIST;
    node.setChildren(childNodes);

    if (fnMapper != null)
      node.setFunctionMapper(fnMapper);

    return node;
  }

  /**
   * Creates a new Map using HashMap's constructor, with new capacity and load factor; puts all of the mappings
   * from old Map into the resulting new Map, and returns the resulting new Map.
   * If the original Map is either null or EMPTY_MAP, returns the original Map.
   * Helper method to optimize Map sizes
   * @param aMap the original Map
   * @return new Map after resizing
   */
  private Map adjustMapSize(Map aMap)
  {
    // Placeholders and null pass through. For example, 5 entries ask for capacity (int)(5/.75+1) =
    // 7, which HashMap rounds up to 8, so the 5 entries stay under its resize threshold of 6.
    if (aMap == EMPTY_MAP || aMap == null)
      return aMap;
    // Copying trims the spare capacity left when the map was sized to avInfo.length.
    Map newMap = new HashMap((int)(aMap.size() / .75 + 1), 0.75f);
    newMap.putAll(aMap);
    return newMap;
  }

  /**
   * Helper method to optimize Map size
   * If the Map is empty, creates a new one with specified initial capacity.
   * Then puts the key-value pair in the map, and returns the map.
   */
  private Map putValueInMapOfSize(Map m, String name, Object value, int mapSize)
  {
    // Callers must keep the returned map, because on the first put it is a new map and EMPTY_MAP
    // is never written to.
    if (m == EMPTY_MAP)
      m = new HashMap(mapSize);
    m.put(name, value);
    return m;
  }

  public void emitTagBody(JspEmitState emitState) throws JspEmitException
  {
    // With helper reduction on and this tag not inline, the body is written by
    // generateHelperMethods instead.
    if (skipHelperMethod || !emitState.parms.reduceServiceMethodSize)
      emitRTTagBody(emitState);
  }
  public void emitRTTagBody(JspEmitState emitState) throws JspEmitException
  {
    // Shared tags produce no Java source for their body.
    if(isSharedTag())
    {
        return;
    }
    if (isSimpleTag())
    {
      // A simple tag body is written here only in a fragment, inline, or when helper reduction is
      // off; classic bodies go through the superclass.
      if (emitState.isFromFragment() || skipHelperMethod || !emitState.parms.reduceServiceMethodSize)
        emitSimpleTagBody(emitState);
    }
    else
      super.emitTagBody(emitState);
  }

  public void emitTagStart(JspEmitState emitState) throws JspEmitException
  {
    // declaredVars is created lazily by the first custom tag emitted.
    if (emitState.declaredVars == null)
      emitState.declaredVars = new Hashtable();
    curDepth = determineCurDepth();
    if (isSharedTag())
    {
      return;
    }
    // Any sibling under the same parent that contains scripting elements forces inline emission.
    // The loop stops at the first match and needs a non-null parent.
    for (int ix = 0; !skipHelperMethod && ix < parent.body.size(); ix++)
      skipHelperMethod = skipHelperMethod
          | parent.getChild(ix).containsScriptingElements();
    // On the helper path the call site and the helper methods are generated; otherwise the start
    // code is written in place.
    if (emitState.parms.reduceServiceMethodSize && !skipHelperMethod)
    {
      generateHelperMethods(emitState, getRTParentTag());
    }
    else
      emitRTTagStart(emitState);
  }

  public void emitRTTagStart(JspEmitState emitState) throws JspEmitException
  {

    // Simple tags take a separate path and never reach the classic lifecycle below.
    if (isSimpleTag() )
    {
      emitSimpleTagStart(emitState);
      return; /* ==================== Control returns here ==================== */
    }

    /* finallyPopBody: 1 never wraps pushBody in try/finally, 2 always does;
     * otherwise it is done only for TryCatchFinally tags and tags nested
     * in one.
     */
    if (emitState.parms.finallyPopBody == Jsp2JavaParms.FINALLY_POPBODY_NEVER)
      pushbody_try_flag = false;
    else if (emitState.parms.finallyPopBody == Jsp2JavaParms.FINALLY_POPBODY_ALWAYS)
        pushbody_try_flag =true;
    else pushbody_try_flag = tryCatchFinallyFlag || (tryCatchParentTag != null);
    // AT_BEGIN variables are declared before the opening brace, so they stay visible after the
    // tag's block closes.
    emitDeclarationAndSync(emitState, VariableInfo.AT_BEGIN, true, false);
    emitState.iprintln("{");
    emitState.indent();

    // Under reuse the handler is declared elsewhere, so only setPageContext is needed, and
    // fragments and the helper path set it further down. Without reuse, a handler is fetched from
    // the runtime for each use.
    if (emitState.parms.compileTimeTagReuse)
    {
      if (!emitState.isFromFragment() && !emitState.parms.reduceServiceMethodSize) // avoid unnecessary calls to setPageContext
        emitState.iprintln(tagVarName + ".setPageContext(pageContext);");
    }
    else
      emitState.iprintln(tagClassName + " " + tagVarName + " = (" +
                         tagClassName +
                         ") OracleJspRuntime.getTagHandler(pageContext," +
                         tagClassName + ".class," + "\"none\");");
    // Nearest custom-tag ancestor; the parent wiring below depends on its kind.
    JspRTTag parentRTTag = getRTParentTag();
    // classic tags within fragments are taken from the classic tags array
    // rather than created
    if(!emitState.isHelperActive() && emitState.parseState.classicTagsInFragmentClass && emitState.isFromFragment())
      emitState.iprintln(tagClassName + " " + tagVarName + " = ("
                      + tagClassName + ") " + CLASSIC_TAGS_ARRAY + "[" + tagHandlerSeqIdUsed
                      + "];");
    // Inside a fragment class the page context and jspId are set on every pass.
    if (emitState.parseState.classicTagsInFragmentClass &&
        emitState.isFromFragment())
    {
      if (emitState.parms.compileTimeTagReuse)
        emitState.iprintln(tagVarName + ".setPageContext(pageContext);");
      // has to be set each time, in case it is different than prior time this
      // method is invoked (i.e. is in same method)
      setJspId(emitState, false);
    }
    else if (emitState.parms.reduceServiceMethodSize &&
             emitState.isFromService())
    {
      // Under helper reduction, a tag started from the service method sets the page context here.
      emitState.iprintln(tagVarName + ".setPageContext(pageContext);");
    }
    // With no custom-tag ancestor the parent is null. A simple-tag parent is wrapped in
    // TagAdapter, because a classic setParent expects a Tag.
    if (parentRTTag == null)
      emitState.iprintln(tagVarName + ".setParent(null);");
    else if (parentRTTag.isSimpleTag())
    {
      // For example, a simple parent _handler_2 gives setParent( new TagAdapter((SimpleTag)
      // _handler_2)).
      emitState.iprintln(tagVarName + ".setParent( new TagAdapter((SimpleTag) " +
                         parentRTTag.tagVarName + "));");
    }
    else
      emitState.iprintln(tagVarName + ".setParent(" +
                         parentRTTag.tagVarName + ");");

    // Order: jsp:attribute values, then the jspId, then direct attribute values through their
    // setters, all before doStartTag.
    emitJspAttributes(emitState);
    setJspId(emitState, true);
    // Only attributes with a direct value are set here; jsp:attribute values were handled just
    // above.
    for (int i = 0; i < avDesc.length; i++)
    {
      OpenJspAVInfo av = getAV(i);
      if (av.valueExists())
        PropertyUtil.emitSetValue(emitState, propsInfo[i], av, tagVarName,
                                  av.desc.name, getTagURI());
    }

    // NESTED variables are declared inside the tag's block, after it was opened.
    emitDeclarationAndSync(emitState, VariableInfo.NESTED, true, false);

    // The try opened here is closed by the catch and finally blocks in emitRTTagEnd.
    if (tryCatchFinallyFlag)
    {
      emitState.iprintln("try {");
      emitState.indent();
    }

    // For example: __jsp_tag_starteval=_handler_4.doStartTag();
    emitState.iprintln(tagStartEvalVarName + "=" + tagVarName + ".doStartTag();");

    // A plain Tag never loops, so its variables are synced once, right after doStartTag.
    if (tagFlag == TAG_TAG)
    {
      emitDeclarationAndSync(emitState, VariableInfo.AT_BEGIN, false, true);
      emitDeclarationAndSync(emitState, VariableInfo.NESTED, false, true);
    }

    // Each check opens an if block whose brace emitRTTagEnd closes, using the same kind-and-body
    // condition.
    if (tagFlag == TAG_BODY_TAG && hasBody())
      emitCheckStartBodyTagEval(emitState);
    if (tagFlag == TAG_TAG && hasBody())
      emitCheckStartTagEval(emitState);
    if (tagFlag == TAG_ITERATION_TAG && hasBody())
      emitCheckStartTagEval(emitState);
    // pushBodyIfNeeded may replace out, so the new writer is assigned back to out before the body
    // is written.
    if (tagFlag == TAG_BODY_TAG && hasBody())
    {
      if (pushbody_try_flag)
      {
        emitState.iprintln("try {");
        emitState.indent();
      }
      // When the try flag is set, this call is inside a try whose finally in emitRTTagEnd pops the
      // body.
      emitState.iprintln("out=OracleJspRuntime.pushBodyIfNeeded(pageContext," +
                         tagVarName + "," + tagStartEvalVarName + ",out);");

      // refresh __ojsp_s_out, since pushBodyIfNeeded may have replaced out
      if (emitState.parms.staticTextInBytes &&
          "oracle.jsp.runtime.OracleJspBase".equals(emitState.parms.extend) &&
          !emitState.parms.reduceTagExtCodeGen &&
          !emitState.isFromFragment()
         )
        emitState.iprintln("__ojsp_s_out = (com.evermind.server.http.JspCommonExtraWriter) out;");
    }

    // Iteration and body tags repeat the body in a do loop. emitRTTagEnd closes it with a while on
    // doAfterBody, and the syncs inside rerun on every pass.
    if ((tagFlag == TAG_ITERATION_TAG || tagFlag == TAG_BODY_TAG) && hasBody())
    {
      emitState.iprintln("do {");
      emitState.indent();

      emitDeclarationAndSync(emitState, VariableInfo.AT_BEGIN, false, true);
      emitDeclarationAndSync(emitState, VariableInfo.NESTED, false, true);
    }

    // Saved so that emitRTTagEnd can see when emission returns to a shallower depth and drop the
    // deeper declaredVars entries.
    emitState.prevDepth = curDepth;
  }

  private void emitCheckStartBodyTagEval(JspEmitState emitState)
  {
    // Leaves an open brace and one extra indent for emitRTTagEnd to close.
    emitState.iprintln("if (OracleJspRuntime.checkStartBodyTagEval("
                       + tagStartEvalVarName + "))");
    emitState.iprintln("{");
    emitState.indent();
  }

  protected void generateHelperMethods(JspEmitState emitState, JspRTTag parentRTTag)
    throws JspEmitException
  {
    // First call: the helper call is written at the current spot and the helper returns true when
    // doEndTag asks to skip the page. When the parent is itself in a helper, the call returns true
    // and this tag is deferred; a later call writes the helper body.
    if(!hasHelperCallBeenEmitted )
    {
      hasHelperCallBeenEmitted =true;
      emitState.iprintln("if (" + getHelperCallExpr(parentRTTag, emitState) + ")");
      emitState.indent();
      // At the top level, in a fragment, or under an inline parent, the enclosing method returns
      // without a value, and the helper is generated right away.
      if (parentRTTag == null || emitState.isFromFragment() || parentRTTag.skipHelperMethod)
      {
        emitState.iprintln("return;");
        emitState.undent();
      }
      else
      {
        // Inside a parent helper, this tag goes on the deferred list, and its helper is written
        // after the parent's helper closes.
        emitState.iprintln("return true;");
        emitState.addDeferredJspRTTag(this);
        return;
      }
    }

    // Helper code goes to a separate printer; restorePrinter returns output to the saved one.
    emitState.savePrinter();
    emitState.createHelperPrinter();
    emitState.iprintln("");
    emitHelperSignature(emitState, "boolean", parentRTTag);
    emitState.iprintln("");

    // Under reuse, child handler declarations are gathered into a TreeMap, so each key is printed
    // once and in sorted order.
    if(emitState.parms.compileTimeTagReuse)
    {
      // add declaration for fragment children
      Map<String, String> m = new TreeMap<String, String>();
       emitChildrenDecl(m,0, true);

      for (String declaration : m.values())
      {
        emitState.iprintln(declaration);
      }
    }
    emitState.iprintln("");
    if (containsUseBean)
    {
      emitState.iprintln("HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();");
      emitState.iprintln("ServletContext application = pageContext.getServletContext();");
    }
    // Session defaults to true when the page directive does not set it.
    boolean needsSession = JspUtils.translateBoolean(emitState.getDirectiveAttrValue
      ("page", "session"), true);
    if (needsSession)
    {
      emitState.iprintln("// Note: this is not emitted if the session directive == false");
      emitState.iprintln("HttpSession session = pageContext.getSession();");
    }
    else emitState.iprintln("// Note: session is false, so no session variable is defined.");
    emitState.iprintln("JspWriter out = pageContext.getOut();");

    if (emitState.parms.staticTextInBytes &&
        "oracle.jsp.runtime.OracleJspBase".equals(emitState.parms.extend) &&
        !emitState.parms.reduceTagExtCodeGen)
     emitState.iprintln("com.evermind.server.http.JspCommonExtraWriter __ojsp_s_out = (com.evermind.server.http.JspCommonExtraWriter) out;");

    // A simple tag's whole lifecycle fits in its helper, which returns false when the page is not
    // skipped.
    if(isSimpleTag())
    {
      emitSimpleTagStart(emitState);
      emitSimpleTagBody(emitState);
      emitSimpleTagEnd(emitState);

      emitState.iprintln("return false;");
      emitState.undent();
      emitState.iprintln("}");
      emitState.closeHelperPrinter();
      emitState.restorePrinter();
      return;
    }
    // else this is a classic Tag or subtype

    // declare the __jsp_tag_startEval variable
    emitState.iprintln(COMMON_STARTEVAL_DECLARATION);

    emitState.println("");
    // The start code is written while the helper printer is active. That is why a SKIP_PAGE result
    // in emitRTTagEnd prints "return true;".
    emitRTTagStart(emitState);

    // Custom-tag children become calls to their own helpers, which are generated after this one.
    // Other children are written inline, but for jsp:attribute elements and the whitespace beside
    // them, which are not part of the body.
    for (int child = 0; child < body.size(); child++)
    {
      // Child custom tags become calls to their own helpers. Other body nodes are emitted inline,
      // and jsp:attribute elements are skipped.
      final JspParseTag childTag = getChild(child);
      // The child's call flag is set here, so its own generateHelperMethods goes straight to
      // writing its helper.
      if(childTag instanceof JspRTTag)
      {
       JspRTTag childJspRTTag = (JspRTTag)childTag;
       emitState.iprintln("if (" + childJspRTTag.getHelperCallExpr(this,emitState) + ")");
       emitState.indent();
       emitState.iprintln("return true;");
       emitState.undent();
       emitState.addDeferredJspRTTag(childJspRTTag);
       childTag.hasHelperCallBeenEmitted =true;
      }
      else if (isBodyNode(childTag))
      {
       // Filtered by isBodyNode, so jsp:attribute content and the whitespace next to it are not
       // written.
       childTag.emit(emitState);
      }
    }
    emitState.savePrinter();
    emitState.createHelperPrinter();
    emitRTTagEnd(emitState);
    emitState.iprintln("return false;");
    emitState.undent();
    emitState.iprintln("}");
    emitState.closeHelperPrinter();
    emitState.restorePrinter();

    // The list is copied and cleared first, because generating these helpers can defer further
    // tags; the recursion handles those deeper levels.
    if (emitState.getDeferredJspRTTagList().size() != 0)
    {
      List<JspRTTag> deferredTags = new ArrayList<JspRTTag>();
      deferredTags.addAll(emitState.getDeferredJspRTTagList());
      emitState.getDeferredJspRTTagList().clear();
      for (JspRTTag t : deferredTags)
      {
        t.generateHelperMethods(emitState, t.getRTParentTag());
      }
    }
  }

  private void emitCheckStartTagEval(JspEmitState emitState)
  {
    emitState.iprintln("if (OracleJspRuntime.checkStartTagEval("
                       + tagStartEvalVarName + "))");
    emitState.iprintln("{");
    emitState.indent();
  }

  /*
   * Emit the call to the helper method - the helper method will have
   * the same name for nodes with same signature - may have to splice
   * in some bytes at end for compile-time tag reuse
   */
  private String getHelperCallExpr(JspRTTag parentRTTag,
                                   JspEmitState emitState)
  {
    String retval = "";
    // Later calls return only the cached method name, not a full call expression.
    if(tagHelperMethodName != null)
      return tagHelperMethodName;
    tagHelperMethodName = tagVarName + "_helper";

    // Under reuse a running counter is appended, so helpers that share one reused handler variable
    // get different names.
    if(emitState.parms.compileTimeTagReuse)
      tagHelperMethodName +=  "_"
                                  + emitState.getTagHelperCount();

    // The classic-tags array is passed when the tag-usage class list is non-empty.
    // emitHelperSignature applies the same test, so arguments and parameters match.
    boolean includeClassicTagsArray =
               emitState.parseState.getTagUsageClassList() != null &&
               emitState.parseState.getTagUsageClassList().length > 0;

    // For example, "_handler_4" with parent "_handler_2" and no reuse or array gives
    // _handler_4_helper(_handler_2, pageContext).
    if(parentRTTag == null)
     retval = tagHelperMethodName + "(pageContext" + (!includeClassicTagsArray ? "" : ", " + CLASSIC_TAGS_ARRAY);
    else
     {
     String parentTagVarName = parentRTTag.getTagVarName();
           retval = tagHelperMethodName + "("+ parentTagVarName + ", pageContext" +(!includeClassicTagsArray ? "" : ", " + CLASSIC_TAGS_ARRAY);
     }
    // Under reuse a classic handler is passed among the varargs: the variable outside fragments,
    // the array element inside them. Simple tags pass no handler.
    if(emitState.parms.compileTimeTagReuse) {
      if(!isSimpleTag() && !emitState.isFromFragment()){
      retval = retval +", " + tagVarName;
      }
      else if(!isSimpleTag()){
       retval = retval +", " + CLASSIC_TAGS_ARRAY + "[" + tagHandlerSeqIdUsed + "]";
      }
         }
    // emitChildrenList extends the argument list with 1 for classic tags, whose handler was just
    // added, and 0 for simple tags.
    if(emitState.parms.compileTimeTagReuse)
            retval = emitChildrenList(isSimpleTag()?0:1,retval, !emitState.isFromFragment());

    retval = retval + ")";
    return retval;
  }
  private void emitHelperSignature(JspEmitState emitState, String returnType,
                                   JspRTTag parentRTTag)
  {
    // Parameters mirror getHelperCallExpr: optional parent typed by its class, pageContext,
    // optional JspTag array, and Object... tags under reuse.
    boolean includeClassicTagsArray =
                   emitState.parseState.getTagUsageClassList() != null &&
                   emitState.parseState.getTagUsageClassList().length > 0;
    if (parentRTTag == null)
    {
      emitState.iprint("private " + returnType + " " +
                       tagHelperMethodName + "(PageContext pageContext" +
                       (!includeClassicTagsArray
                        ? "" : ", JspTag[] " + CLASSIC_TAGS_ARRAY) +
                        (emitState.parms.compileTimeTagReuse ? ", Object... tags":""));
    }
    else
    {
      emitState.iprint("private " + returnType + " " +
                       tagHelperMethodName + "(" +
                       parentRTTag.tagClassName + " " +
                       parentRTTag.tagVarName + ", " +
                       "PageContext pageContext" +
                       (!includeClassicTagsArray
                        ? "" : ", JspTag[] " + CLASSIC_TAGS_ARRAY) +
                       (emitState.parms.compileTimeTagReuse ? ", Object... tags":""));
    }

    // The helper throws Throwable and its body is left open; callers print the closing brace.
    emitState.iprintln(") throws " + " java.lang.Throwable {");
    emitState.indent();
  }

  public void emitEnd(JspEmitState emitState)
  {

    // The end code is written here only for inline tags; helpers write it themselves.
    if ( skipHelperMethod || !emitState.parms.reduceServiceMethodSize)
      emitRTTagEnd(emitState);
  }

  // Emit the tag end:
  public void emitRTTagEnd(JspEmitState emitState)
  {
    // Source-map line info is off while end code is written and back on at the end.
    emitState.smapLineInfoNeeded = false;
    curDepth = determineCurDepth();
    // When ending above the last started depth, entries declared deeper are dropped, because their
    // blocks are closed. For example, prevDepth 2 and curDepth 0 remove the depth-1 and depth-2
    // entries.
    if(curDepth.intValue() < emitState.prevDepth.intValue())
    {
      Enumeration keys = emitState.declaredVars.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        Integer val = (Integer)emitState.declaredVars.get(key);
        if(val != null && val.intValue() > curDepth.intValue())
          emitState.declaredVars.remove(key);
      }
    }
    if (isSharedTag())
    {
      return;
    }
    if (isSimpleTag() )
    {
      emitSimpleTagEnd(emitState);
      return;
    }
    // Closes the do loop opened in emitRTTagStart; the body repeats while doAfterBody returns
    // EVAL_BODY_AGAIN.
    if ((tagFlag == TAG_ITERATION_TAG || tagFlag == TAG_BODY_TAG) && hasBody())
    {
      emitState.undent();
      emitState.iprintln("} while (" + tagVarName +
                         ".doAfterBody()==BodyTag.EVAL_BODY_AGAIN);");
    }

    // When pushBody was wrapped in try, popBody goes into its finally, so the writer is restored
    // even if the body throws.
    if (tagFlag == TAG_BODY_TAG && hasBody())
    {
      if(pushbody_try_flag)
      {
        emitState.undent();
        emitState.iprintln("}");
        emitState.iprintln("finally {");
        emitState.indent();
      }
      // out gets back the writer that was active before pushBody.
      emitState.iprintln("out=OracleJspRuntime.popBodyIfNeeded(pageContext,out);");

      if (emitState.parms.staticTextInBytes &&
          "oracle.jsp.runtime.OracleJspBase".equals(emitState.parms.extend) &&
          !emitState.parms.reduceTagExtCodeGen &&
          !emitState.isFromFragment()
         )
        emitState.iprintln("__ojsp_s_out = (com.evermind.server.http.JspCommonExtraWriter) out;");

      if(pushbody_try_flag)
      {
        emitState.undent();
        emitState.iprintln("}");
      }
    }
    // Closes the if block opened by the start-eval check.
    if ((tagFlag == TAG_BODY_TAG || tagFlag == TAG_ITERATION_TAG ||
         tagFlag == TAG_TAG) && hasBody())
    {
      emitState.undent();
      emitState.iprintln("}");
    }
    // On SKIP_PAGE, tag files and fragments throw SkipPageException. Helpers return true so their
    // caller returns as well, and the service method returns.
    emitState.iprintln("if (" + tagVarName + ".doEndTag()==Tag.SKIP_PAGE)");
    emitState.indent();
    if (parseState.isTagFile() || emitState.isFromFragment())
      emitState.iprintln(" throw new javax.servlet.jsp.SkipPageException();");
    else
    {
      // The true value travels up through each "if (helper(...)) return true;" call site.
      if (emitState.isHelperActive())
        emitState.iprintln("return true;");
      else
        emitState.iprintln("return;");
    }
    emitState.undent();
    // AT_BEGIN variables are synced once more after doEndTag.
    emitDeclarationAndSync(emitState, VariableInfo.AT_BEGIN, false, true);

    // Closes the try from emitRTTagStart: doCatch receives any Throwable, and doFinally always
    // runs.
    if (tryCatchFinallyFlag)
    {
      emitState.undent();
      emitState.iprintln("} catch (java.lang.Throwable th) {");
      emitState.indent();
      emitState.iprintln(tagVarName + ".doCatch(th);");
      emitState.undent();
      emitState.iprintln("} finally {");
      emitState.indent();
      emitState.iprintln(tagVarName + ".doFinally();");
      // Under release reuse, the finally block also releases every reused descendant handler
      // registered in getDefinedObjects.
      if(emitState.parms.compileTimeTagReleaseReuse)
      {
        Iterator i = tryCatchChildrenTagSet.iterator();
        while(i.hasNext())
        {
          String tagToRelease = (String)i.next();
          emitState.iprintln(tagToRelease + ".release();");
        }
      }
      emitState.undent();
      emitState.iprintln("}");
    }
    // With both reuse options on, each reused handler is released after its end tag.
    if(emitState.parms.compileTimeTagReuse && emitState.parms.compileTimeTagReleaseReuse)
    {
      emitState.iprintln(tagVarName + ".release();");
    }
    // Closes the block opened at the start of emitRTTagStart.
    emitState.undent();
    emitState.iprintln("}");
    // AT_END variables are declared and synced after the block, so they are visible to the code
    // that follows.
    emitDeclarationAndSync(emitState, VariableInfo.AT_END, true, true);

    emitState.smapLineInfoNeeded = true;
  }

  public void emit(JspEmitState emitState) throws JspEmitException
  {
    super.emit(emitState);
  }

  private void getSetProperties() throws JspParseException
  {
    // A null avDesc means the descriptor was invalid, and propsInfo then stays null.
    if (avDesc == null)
      return;

    propsInfo = new JspBeanPropertyInfo[avDesc.length];
    for (int i = 0; i < avDesc.length; i++)
    {
      OpenJspAVInfo av = getAV(i);

      // Grab the setProperty:
      if (av.valueExists() || av.isJspAttribute())
      {
        // Dynamic attributes have no setter and are typed as Object.
        if(av.isDynamicAttribute())
        {
          propsInfo[i] = new JspBeanPropertyInfo(av.desc.name,Object.class);
        }
        else
        {
          // Setter info is looked up under this tag's handler variable name and attribute name.
          propsInfo[i]
            = parseState.beans.getSetPropertyInfo(tagVarName, avDesc[i].name);
          // A missing setter is reported as bad_bean_prop. It stops the loop only when
          // throwParseException returns true.
          if (propsInfo[i] == null)
            if (parseState.throwParseException(
                           new JspParseException(parseState,
                                                 MessageFormat.format(msgs.getString("bad_bean_prop"),
                                                                      avDesc[i].name, tagClassName))))
              return;
          PropertyUtil.checkSetValue(av, propsInfo[i], parseState, tagInfo);
        }
      }
      else
        propsInfo[i] = null;
    }
  }

  protected JspRTTag getRTParentTag()
  {
    // Walks up past non-custom parse nodes, returning the nearest JspRTTag or null.
    JspParseTag cur = parent;

    while (cur != null)
    {
      if (cur instanceof JspRTTag)
      {
        return (JspRTTag)cur;
      }
      else
        cur = cur.parent;
    }
    return null;
  }

    private Integer determineCurDepth()
    {
        // Counts custom-tag ancestors only; for example, a tag inside two custom tags separated by
        // plain nodes gets 2.
        int dep=0;

        JspParseTag cur = parent;

        while(cur != null)
        {
            if(cur instanceof JspRTTag)
            {
                dep++;
            }
            cur = cur.parent;
        }
        return new Integer(dep);
    }

    private boolean hasParentWithSameVar(String varName)
    {
        boolean hasParSameVar = false;

        JspRTTag cur_rttag;
        JspParseTag cur = parent;
        while(cur != null)
        {
            // Only ancestors emitted inline are checked, and the first one declaring the same
            // variable name ends the search.
            if(cur instanceof JspRTTag  &&  ((JspRTTag)cur).isSkipHelperMethod())
            {
                cur_rttag = (JspRTTag)cur;
                if(cur_rttag.tagVars != null)
                {
                    for(int i=0; i<cur_rttag.tagVars.length; i++)
                    {
                        if(cur_rttag.tagVars[i].getVarName().equals(varName))
                        {
                            hasParSameVar = true;
                            return hasParSameVar;
                        }
                    }
                }
            }
            cur = cur.parent;
        }
        return hasParSameVar;
    }


  private int determineSameUsageDepth()
  {
    JspRTTag cur_rttag;
    // Needs classAttrSetStr already set on this tag and on its ancestors, as getDefinedObjects
    // does.
    int depth = 0;

    JspParseTag cur = parent;
    boolean foundParentTryCatchFinallyTag = false;

    while (cur != null)
    {
      if (cur instanceof JspRTTag)
      {
        cur_rttag = (JspRTTag)cur;
        String otherClassAttrSetStr = cur_rttag.classAttrSetStr;
        // For example, key "p.MyTag id" nested inside two ancestors with the same key gives depth
        // 2.
        if (classAttrSetStr.equals(otherClassAttrSetStr))
          depth++;
        // Only the nearest TryCatchFinally ancestor is recorded.
        if(!foundParentTryCatchFinallyTag && cur_rttag.tryCatchFinallyFlag )
        {
          foundParentTryCatchFinallyTag = true;
          tryCatchParentTag = cur_rttag;
        }

      }
      cur = cur.parent;
    }

    return depth;
  }

  public TagData getTagAttrData()
  {
    return tagAttrData;
  }

  public static String getMessage(String msgType, Object[] objs)
  {
    // Formats the named message from the shared bundle with the given arguments.
    return MessageFormat.format(msgs.getString(msgType), objs);
  }

  public TagInfo getTagInfo()
  {
    return tagInfo;
  }

  public boolean isSimpleTag()
  {
    return tagFlag == TAG_SIMPLE_TAG;
  }

  public boolean isSharedTag()
  {
    return tagFlag == TAG_SHARED_TAG;
  }

  public void emitSimpleTagStart(JspEmitState emitState) throws JspEmitException
  {
    // AT_BEGIN variables are declared outside the block, as for classic tags.
    emitDeclarationAndSync(emitState, VariableInfo.AT_BEGIN, true, false);
    emitState.iprintln("{");
    emitState.indent();

    // Simple handlers are fetched fresh for every use, even under compile-time reuse.
    emitState.iprintln(tagClassName + " " + tagVarName + "= (" +
                       tagClassName +
                       ") OracleJspRuntime.getSimpleTagHandler("+ tagClassName + ".class"
                       + ", pageContext);");

    JspRTTag parentRTTag = getRTParentTag();

    // No setParent is printed when there is no custom-tag ancestor.
    if (parentRTTag != null)
      emitState.iprintln(tagVarName + ".setParent(" +
                         parentRTTag.tagVarName + ");");

    emitJspAttributes(emitState);

    String tagFileAliasVar = null;

    // Only tag files build an alias map; the variable is null when no alias has a value.
    if (isTagFile)
      tagFileAliasVar = emitTagFileAliasMap(emitState);

    emitState.iprint(tagVarName);

    // The alias map is passed as a second setJspContext argument only when it exists.
    if (tagFileAliasVar != null)
    {
      emitState.print(".setJspContext(pageContext,");
      emitState.print(tagFileAliasVar);
      emitState.println(");");
    }
    else
      emitState.println(".setJspContext(pageContext);");
    // The jspId is set after the JSP context and before the attribute setters.
    setJspId(emitState, false);

    // Direct attribute values are set last, in descriptor order.
    for (int i = 0; i < avDesc.length; i++)
    {
      OpenJspAVInfo av = getAV(i);
      if (av.valueExists())
        PropertyUtil.emitSetValue(emitState, propsInfo[i], av, tagVarName,
                                  av.desc.name, getTagURI());
    }
  }

  private void setJspId(JspEmitState st, boolean inHelper)
  {
    // Uses the handler variable name as the literal id, for example "_ctru3", and prints without
    // indentation.
    if (implementsJspIdConsumerInterface())
      st.println("((JspIdConsumer) " + tagVarName + ").setJspId(\"" +
                 tagVarName + "\");");
  }

  public void emitSimpleTagEnd(JspEmitState emitState)
  {

    // doTag runs the whole simple-tag lifecycle.
    emitState.iprintln(tagVarName + ".doTag();");
    emitDeclarationAndSync(emitState, VariableInfo.AT_BEGIN, false, true);
    // The handler is released before the block closes.
    emitState.iprintln("OracleJspRuntime.simpleReleaseTagHandler(" + tagVarName
                       + ", pageContext);");
    emitState.undent();
    emitState.iprintln("}");

    emitDeclarationAndSync(emitState, VariableInfo.AT_END, true, true);
  }

  public void emitSimpleTagBody(JspEmitState emitState)
    throws JspEmitException
  {
    // Tags without a body never call setJspBody.
    if (!hasBody())
      return;

    emitState.iprint(tagVarName);
    emitState.print(".");
    emitState.print("setJspBody(");
    // The fragment construction is printed inline as the argument of setJspBody.
    JspFragment frag = generateJspFragment(emitState, this);
    emitState.println(");");
    // The body is written into the fragment's own output and the fragment is then closed.
    super.emitTagBody(frag.getOut());
    parseState.fragmentSupportClass.closeFragment(frag);
  }

  protected String getTagVarName()
  {
    return tagVarName;
  }

  private HashMap getAliasMap()
  {
    // Maps each name-from-attribute variable's name-given to the attribute's value, and returns
    // null when no variable has one.
    HashMap aliasMap = null;
    boolean aliasExists = false;
    TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
    for (int i = 0; i < vars.length; i++)
    {
      String nameFromAttr = vars[i].getNameFromAttribute();
      if (nameFromAttr != null)
      {
        // A missing attribute value skips that variable rather than failing.
        String aliasedName = (String)tagAttrData.getAttribute(nameFromAttr);

        if (aliasedName != null)
        {
          if (!aliasExists)
          {
            aliasMap = new HashMap();
            aliasExists = true;
          }

          aliasMap.put(vars[i].getNameGiven(), aliasedName);
        }
      }
    }

    return aliasMap;
  }

  private String emitTagFileAliasMap(JspEmitState emitState)
  {
    // Prints code that builds the same alias mapping as getAliasMap and returns the map variable's
    // name, or null when nothing was printed.
    String aliasMapVar = null;
    boolean aliasExists = false;
    TagVariableInfo[] vars = tagInfo.getTagVariableInfos();
    for (int i = 0; i < vars.length; i++)
    {
      String nameFromAttr = vars[i].getNameFromAttribute();
      if (nameFromAttr != null)
      {
        String aliasedName = (String)tagAttrData.getAttribute(nameFromAttr);
        if (aliasedName != null)
        {
          if (!aliasExists)
          {
            // The map is declared only on the first alias found, named after the handler, for
            // example "_handler_4_ojsp_aliasMap".
            emitState.iprint("java.util.HashMap ");
            aliasMapVar = tagVarName + "_ojsp_aliasMap";
            emitState.print(aliasMapVar);
            emitState.println(" = new java.util.HashMap();");

            aliasExists = true;
          }

          emitState.iprint(aliasMapVar);
          emitState.print(".put(");
          emitState.print("\"" + vars[i].getNameGiven() + "\", ");
          emitState.print("\"" + aliasedName + "\"");
          emitState.println(");");
        }
      }
    }

    return aliasMapVar;
  }

    public boolean addAttributeIfDynamic(JspParseState st, String name)
    {
        // Only a TLD that allows dynamic attributes accepts unknown names; otherwise false is
        // returned and the arrays are left unchanged.
        if (tagInfo.hasDynamicAttributes())
        {
            OpenJspAVDesc desc =
                new OpenJspAVDesc(name, 11, false,
                                  true, null, false);

            // The descriptor and its AVInfo are appended at the same last index, keeping avDesc
            // and avInfo aligned for getAV.
            OpenJspAVDesc[] avDesc_tmp = new OpenJspAVDesc[avDesc.length + 1];
            System.arraycopy(avDesc, 0, avDesc_tmp, 0, avDesc.length);
            avDesc = avDesc_tmp;
            avDesc_tmp = null;
            avDesc[avDesc.length - 1] = desc;

            OpenJspAVInfo info = new OpenJspAVInfo(desc);
            info.setDynamicAttributeFlag();
            OpenJspAVInfo[] avInfo_tmp =
                new OpenJspAVInfo[avInfo.length + 1];
            System.arraycopy(avInfo, 0, avInfo_tmp, 0, avInfo.length);
            avInfo = avInfo_tmp;
            avInfo_tmp = null;
            avInfo[avInfo.length - 1] = info;
            return true;
        }
        else
            return false;
    }

    private String setTagURI(String prefix)
    {
        // Looks up the taglib entry by prefix and, failing that, by the namespace value the prefix
        // resolves to.
        JspDirectiveTaglibInfo dtli = (JspDirectiveTaglibInfo)parseState.jspDirectiveTaglibInfoTable.get(prefix);

        // The prefix in custom tag in jsp may not match the prefix in jsp:directive.taglib
        // We have to get the prefix defined in jsp:directive.taglib and compare.
        // Example:
        //    <jsp:directive.taglib prefix="t0134tag" uri="t0134taglib.tld"/>
        //    <t0134tag:request.headers>
        if (dtli == null)
        {
            // The resolved namespace value is used as a second lookup key.
            String prefixValue = parseState.getResolvedNSValue(prefix);
            if (prefixValue != null)
                dtli =
                (JspDirectiveTaglibInfo)parseState.jspDirectiveTaglibInfoTable.get(prefixValue);
        }

        // With no entry, the URI stays null and jspVersion is not set.
        if (dtli == null)
            return null;
        // Records the taglib's JSP version for convertAttrDesc, which runs after this.
        jspVersion = dtli.rtTagLibObj.getJspVersion();
        return dtli.uri;
    }

    // The PRECENCE is URN, URI, namespace_URI.
    private String getTagURI()
    {
        // Null and empty strings are both skipped, and null is returned when all three are empty.
        String result = null;
        String urn = tagInfo.getTagLibrary().getReliableURN();
        String namespace_uri = getNameSpaceURI(parseState);
        // check to see if the tld has URN defined, if not use URI defined in the
        // jsp:directive.
        if (urn != null && !urn.equals("")) // URN
            result = urn;
        else if (uri != null && !uri.equals("")) // URI
            result = uri;
        else if (namespace_uri != null && !namespace_uri.equals("")) // namespace URI
            result = namespace_uri;
        return result;
    }

    protected boolean getInvalid()
    {
        // Only OracleTagInfo carries an invalid flag; any other descriptor counts as valid.
        if (tagInfo instanceof OracleTagInfo)
            return ((OracleTagInfo)tagInfo).getInvalid();
        else
            return false;
    }

    public boolean containsRequestTimeScriptAttributeValues()
    {
        // True when at least one attribute value is a scripting expression without EL; the loop
        // stops at the first such value.
        boolean containsRequestTimeScriptAttributeValuesFlag = false;
        for (int i = 0; i < avDesc.length; i++)
        {
            OpenJspAVInfo av = getAV(i);
            if ((av.valueExists()) && (av.isExpression()) && !(av.attributeValueHasEL()))
            {
                containsRequestTimeScriptAttributeValuesFlag = true;
                break;
            }
        }
        return containsRequestTimeScriptAttributeValuesFlag;
    }
}
