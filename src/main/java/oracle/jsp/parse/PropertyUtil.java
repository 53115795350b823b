/*
 * Checks at parse time and generates Java source for setting one JSP attribute value on a bean
 * property or a tag handler. The checkSetValue methods run while parsing. They test whether a
 * constant can be converted to the property type, using either a property editor found by
 * checkForPropertyEditorClass or a plain constant conversion, and they report failures through the
 * parse state. emitSetValue runs during code generation and picks one emitter by the kind of
 * value. Most emitters build a right-hand-side code string, and createResult wraps it in a setter
 * call, field assignment, dynamic-attribute call or standalone statement. The JspBeanPropertyInfo
 * passed in is shared state: the editor lookup writes into it and the emitters read it back.
 */
package oracle.jsp.parse;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * Holds only static helpers and static fields, so one set of message texts and code fragments
 * serves every caller.
 */
public class PropertyUtil {
  private static final String MSG_FILE = "oracle.jsp.parse.LocalStrings";
  /**
   * The bundle is loaded once, when the class initializes. If it cannot be found, class
   * initialization fails and no method here can run.
   */
  private static ResourceBundle msgs = ResourceBundle.getBundle(MSG_FILE);
 
  /**
   * Bean form: it passes a null tag info, so errors use the generic bundle texts and the editor
   * lookup introspects the given bean class.
   */
  public static void checkSetValue(
                         OpenJspAVInfo av, 
                         JspBeanPropertyInfo pinfo,
                         JspParseState parseState,
                         Class bean, 
                         String attrName) 
                                throws JspParseException {

    checkSetValue(av, pinfo, parseState, null, bean, attrName);
  }

  /**
   * Tag form: there is no bean class, so no editor is looked up after the mixed-EL check and the error
   * messages name the tag.
   */
  public static void checkSetValue(
                        OpenJspAVInfo av,
			JspBeanPropertyInfo pinfo,
                        JspParseState parseState,
                        TagInfo tagInfo) 
                                throws JspParseException {

    checkSetValue(av, pinfo, parseState, tagInfo, null, null);
  }
    
  /**
   * Either tagInfo is non-null (tag form), or bean and attrName describe a bean property. The null
   * test on tagInfo chooses the error text and whether an editor is resolved for the constant.
   * Each error goes through throwParseException, and when that returns false the checks continue
   * with the next rule.
   */
  public static void checkSetValue(
                        OpenJspAVInfo av,
			JspBeanPropertyInfo pinfo,
                        JspParseState parseState,
                        TagInfo tagInfo,
			Class bean, 
			String attrName) 
                                throws JspParseException {

    boolean validEL = false;
    boolean mixedEL = false;
    // When EL evaluation is off for the page, '${...}' text counts as plain constant text in every
    // check below.
    if (JspUtils.isELEvaluationOn(parseState) && av.attributeValueHasEL()) {
      validEL = true;
    }

    // Text mixed with EL produces a string at runtime, so a non-trivial target type can take it
    // only through a property editor. If no editor is found, this is reported as an error.
    if (validEL && JspUtils.isItMixed(av.stringValueElPieces) && 
	!JspUtils.isTrivialType(pinfo.type)) {

      checkForPropertyEditorClass(bean, attrName, pinfo);
      if (pinfo.propertyEditorClass == null) {
        if (parseState.throwParseException(
			new JspParseException(parseState, 
				msgs.getString("mixed_el_no_prop")))) {
          return;
        }
      }
    }

    // Values given as jsp:attribute bodies get no further constant checks.
    if (av.isJspAttribute()) { 
      return;
    }

    String value = av.getExpression();

    // Multi-value and array properties cannot be filled from a quoted literal. They need a
    // scriptlet expression or EL, which is why validEL exempts the value.
    if ((pinfo.isMultiValue || pinfo.type.isArray()) && 
         JspUtils.valueIsQuoted(value) && !validEL) {

      if (tagInfo == null) {
        if (parseState.throwParseException(
			new JspParseException(parseState, 
				msgs.getString("need_expr_for_prop")))) {
          return;
        }
      } else {
        if (parseState.throwParseException(
			new JspParseException(parseState, "Attribute \""+
				av.desc.name + "\" of tag \""+ 
				tagInfo.getTagName() + "\" cannot be set with a " +
				"constant, an expression must be specified."))) {
          return;
        }
      }
    }

    // A scriptlet expression without EL is evaluated only at request time, so nothing can be
    // converted here.
    if (av.isExpression() && !validEL) { 
      return;
    }

    Object val =  null;

    // if we can determine the editor now, do so.
    if (tagInfo == null) {
      // The editor lookup needs a bean class to introspect, so it happens only in the bean form.
      checkForPropertyEditorClass(bean, attrName, pinfo);

      if (pinfo.propertyEditorClass != null) {  
        // The editor receives the text without its quotes. An IntrospectionException from the
        // conversion is reported as a parse error.
        value = av.getUnquotedValue();  // remove the quotes
        try {
          val = JspUtils.getValueFromPropertyEditor(attrName, 
					  pinfo.type.getName(),
				 	  value,	
					  pinfo.propertyEditorClass);
        } catch (IntrospectionException e) {
          if (parseState.throwParseException(
			new JspParseException(parseState, e))) {
            return;
          }
        }
      } 
    }


    // the following is done if we couldn't find an editor, or if we couldn't
    // determine the editor now.
    if (pinfo.propertyEditorClass == null) {
      // This block runs only when there is no editor, so value still holds the raw expression.
      // convertConstant is given the quoted form, and the value is requoted when needed.
      if (!JspUtils.valueIsQuoted(value)) {
        value = av.getQuotedValue();
      }

      val = JspUtils.convertConstant(value, pinfo.type);
    }

    // A null result means the constant could not be converted. Values that contain EL are exempt,
    // because they are converted when the page runs.
    if (val == null && !av.attributeValueHasEL()) {
      if (tagInfo == null) { 
        if (parseState.throwParseException(
	  new JspParseException(parseState,
		MessageFormat.format(msgs.getString("no_convert_to_type"), 
			pinfo.type.getName())))) {
          return;
        } 
      } else {
        // For every deferred attribute the method returns below, so the generic conversion error
        // below is never reported for it. Only a deferred method with a void return type and no
        // '#' EL can be rejected, and only when deferredSyntaxAllowedAsLiteral is off.
        if (av.desc.isDeferred()) {
          if (av.desc.isDeferredMethod()) {
            String returnType = av.desc.methodSignature.getReturnType();
            if (returnType.equals("void") && !av.getHasPoundEL()) {
              if (!parseState.parms.deferredSyntaxAllowedAsLiteral) {
              if (parseState.throwParseException(
		new JspParseException(parseState, 
                   MessageFormat.format(msgs.getString("no_string_with_void_return"), value, av.desc.name)))) {
                return;
              }
            }
          }
        }
          return;
        }
 
        // The tag-form message is built inline and names both the attribute and the tag.
        if (parseState.throwParseException(
			new JspParseException(parseState, 
		"Unable to convert constant to type "+ pinfo.type.getName() +
		         " for attribute \""+ av.desc.name + "\" of tag \""+ 
			 tagInfo.getTagName() + "\"."))) {
          return;
        }
      } 
    }

    return;
  }    


  /**
   * Maps a primitive class to the fully qualified name of its wrapper, for example int gives
   * "java.lang.Integer". It returns null for any other class, including void.
   */
  private static String getWrapper(Class type) {
    String wrapper = null;
    if (type.equals(Integer.TYPE)) {
      wrapper = "java.lang.Integer";
    } else if (type.equals(Boolean.TYPE)) {
      wrapper = "java.lang.Boolean";
    } else if (type.equals(Short.TYPE)) {
      wrapper = "java.lang.Short";
    } else if (type.equals(Float.TYPE)) {
      wrapper = "java.lang.Float";
    } else if (type.equals(Double.TYPE)) {
      wrapper = "java.lang.Double";
    } else if (type.equals(Long.TYPE)) {
      wrapper = "java.lang.Long";
    } else if (type.equals(Byte.TYPE)) {
      wrapper = "java.lang.Byte";
    } else if (type.equals(Character.TYPE)) {
      wrapper = "java.lang.Character";
    }

    return wrapper;
  }


  /**
   * Bean form without a namespace URI. The URI is used only for prefixed dynamic attributes.
   */
  public static void emitSetValue(
			JspEmitState st,
			JspBeanPropertyInfo pinfo, 
			OpenJspAVInfo av,
			String beanName,
			String attrName) {

    emitSetValue(st, pinfo, av, beanName, attrName, null);
  }


 /**
  * Fragments of generated code for a value-expression call. eval1 + expr + "," + TypeName + eval2
  * ends the call with a null function mapper. eval3 + n + eval4 instead passes function mapper
  * slot n.
  */
 private static String eval1 = "oracle.jsp.runtime.OracleUnifiedELRuntime.evaluateValueExpression(";
  private static String eval2 = ".class, pageContext,null)";
  private static String eval3 = ".class, pageContext, __ojsp_fnmappers[";
  private static String eval4 = "])";

  /**
   * Looks only at the first EL piece, so the list must be non-null and non-empty. If that piece is
   * an EL function with elFunctionNum 2, the result is ".class, pageContext,
   * __ojsp_fnmappers[2])". Otherwise the result is eval2.
   */
  private static String getELEndStr(ArrayList al) {
    JspAttributeValuePiece avp = (JspAttributeValuePiece) al.get(0);
    if (avp != null && avp.isElFunction()) {
      return eval3 + avp.elFunctionNum + eval4;
    } else {
      return eval2;
    }
  }


  /**
   * Emits exactly one setter form for the attribute and then returns. pinfo.propertyEditorClass
   * must already have been resolved by the parse-time check, because the expression and constant
   * paths branch on it.
   */
  public static void emitSetValue(
			JspEmitState st,
			JspBeanPropertyInfo pinfo, 
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI) {


    String value = av.getExpression();

    // Dispatch order matters: composite-with-function first, then deferred, then request-time
    // expressions, then constants. A request-time-capable deferred attribute falls through to the
    // later paths only for a '<%= %>' value or, for a deferred method, a value without '#' EL.
    boolean composite = JspUtils.isItCompositeWithFunction(av.stringValueElPieces);

    // A composite value with an EL function is evaluated as one whole quoted string, whether or
    // not the attribute is deferred.
    if (composite) {
      StringBuffer elMixedText = generateDeferredElMixed(st, av);
      emitSetValueCompositeDeferredValue(st, pinfo, av, beanName, 
                                        attrName, attrURI, 
                                        value, JspUtils.isBasicType(pinfo.type), 
                                        elMixedText);
      return;

    } else if (av.desc.isDeferred() &&  av.desc.canbeRequestTime()) { // deferred at request or translation time

      // A request-time-capable deferred attribute takes the deferred path when the value has '#'
      // EL, or when it is a deferred value holding EL or a constant.
      if (av.getHasPoundEL()
          || av.desc.isDeferredValue() && (av.attributeValueHasEL() || !av.isExpression())) {
        // single deferred
        emitSetValueSingleDeferred(st, pinfo, av, beanName, 
                                   attrName, attrURI, 
                                   value, JspUtils.isBasicType(pinfo.type));
        return;
      }
    } else if (av.desc.isDeferred() && !av.isExpression()) {
      emitSetValueSingleDeferred(st, pinfo, av, beanName, 
                                 attrName, attrURI, 
                                 value, JspUtils.isBasicType(pinfo.type));

      return;
    }

    

    // Covers scriptlet expressions and '${...}' EL without '#'. elMixedText stays empty unless the
    // value mixes text and EL.
    if (av.isExpression() && !av.getHasPoundEL()) {

      StringBuffer elMixedText = generateElMixedText(st, av);

      if (pinfo.isMultiValue) {
        emitSetValueMultiValueExpression(st, pinfo, av, beanName, 
                                         attrName, attrURI, value);
        return;
      } else if (pinfo.propertyEditorClass != null) {
        emitSetValuePropEditorExpression(st, pinfo, av, beanName, 
                                         attrName, attrURI, value, 
                                         JspUtils.isBasicType(pinfo.type),
                                         elMixedText);

        return;
      } else {
        emitSetValueSingleExpression(st, pinfo, av, beanName, 
                                     attrName, attrURI, value, 
                                     JspUtils.isBasicType(pinfo.type),
                                     elMixedText);

        return;

      }
    } 

    // A jsp:attribute body is passed unquoted. Any other constant is passed as a quoted literal.
    if (av.isJspAttribute()) {
      value = av.getUnquotedValue();
    } else {
      value = av.getQuotedValue();
    }

    // Trivial types are converted into a literal now. Non-trivial types are left to the runtime
    // introspection helper.
    if (JspUtils.isTrivialType(pinfo.type)) {
      if (pinfo.propertyEditorClass != null) {
	emitSetValueTrivialPropEditorConstant(st, pinfo, av, beanName, 
					      attrName, attrURI, value, 
		                              JspUtils.isBasicType(pinfo.type));
      } else {
	emitSetValueTrivialPlainConstant(st, pinfo, av, beanName, 
					 attrName, attrURI, value, 
		                         JspUtils.isBasicType(pinfo.type));
      }
    } else {
      emitSetValueSingleNonTrivialConstant(st, pinfo, av, beanName, 
					   attrName, attrURI, value);
    }
  } 

  /**
   * Fills an indexed property one element at a time from an array expression.
   */
  private static void emitSetValueMultiValueExpression(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value) {

    // The generated braces open a scope, so __a and __i cannot clash with other generated setters
    // in the same method.
    st.iprintln("{");
    st.indent();

    // It is a multi-valued attribute so build the array by 
    // using the type of the attribute in the array definition.

    if (JspUtils.isELEvaluationOn(st.parseState) && av.attributeValueHasEL()) {
                   // The EL result is cast to the array type. For type int the generated line
                   // begins "int[] __a = (int[])" and the type literal is int[].class.
                   st.iprintln(pinfo.type.getName() + "[] __a = " +
                          "(" + pinfo.type.getName() + "[])oracle.jsp.runtime.OracleJspRuntime.evaluateValueExpression(" +
			  value + "," +	pinfo.type.getName() +
			  "[]"+ getELEndStr(av.stringValueElPieces) + ";");
    }  else {
      st.iprintln(pinfo.type.getName() + "[] __a = " + value + ";");
    }

    st.iprintln("for (int __i = 0; __i < __a.length; __i++) {");
    st.indent();

    // The indexed setter is called as name(index, element), and each element is converted to the
    // property type.
    st.iprintln(beanName + "." + pinfo.getName() + "( __i, " + 
			    convertExpression("__a[__i]", pinfo) + ");");

    st.undent();
    st.iprintln("}");
    st.undent();
    st.iprintln("}");
 
  }

  /**
   * A deferred value becomes a value expression, and any other deferred attribute becomes a method
   * expression.
   */
  private static void emitSetValueSingleDeferred(
                        JspEmitState st, 
                        JspBeanPropertyInfo pinfo,
                        OpenJspAVInfo av,
                        String beanName,
                        String attrName,
                        String attrURI, 
                        String value, 
                        boolean basicType) {
    if (av.desc.isDeferredValue()) {
      emitSetValueSingleDeferredValue(st, pinfo, av, beanName, 
                                attrName, attrURI, value, basicType);
    } else {
      emitSetValueSingleDeferredMethod(st, pinfo, av, beanName, 
                                attrName, attrURI, value, basicType);
    }
  }

  private static void emitSetValueSingleDeferredMethod(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType) {

    String modifyString = null;

    String result = null;

  

    // The Class array is built from the declared parameter types, and the return type name is
    // emitted with ".class". A null parameter list gives an empty array.
    String paramTypes = av.desc.methodSignature.getParamTypes();
    String start = "OracleUnifiedELRuntime.createMethodExpression(" +
      av.getQuotedValue() + "," + av.desc.methodSignature.getReturnType() + ".class," +
      " new Class[] {" + 
      ((paramTypes == null) ? "" : paramTypes) + 
      "}," + 
      " pageContext, ";
    String end = null;
      
    // Only the first EL piece chooses the function mapper slot. With no pieces, or a first piece
    // that is not a function, a null mapper is passed.
    ArrayList al = av.stringValueElPieces;
    if (al != null) {
      JspAttributeValuePiece avp = (JspAttributeValuePiece) al.get(0);
      if (avp != null && avp.isElFunction()) {
        end = "__ojsp_fnmappers[" + avp.elFunctionNum + eval4;
      } else {
        end = "null)";
      }
    } else {
      end = "null)";
    }

    modifyString = start + end;
      
    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, false);
    st.iprintln(result);
  }

  private static void emitSetValueSingleDeferredValue(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType) {

  
    String modifyString = null;

    String result = null;
 

    // The expected type comes from the attribute's deferred value type name and not from the
    // property type.
    String start = "OracleUnifiedELRuntime.createValueExpression(" +
      av.getQuotedValue() + "," + av.desc.getDeferredValueTypeName() + ".class," +
      "pageContext, ";
    String end = null;
      
    ArrayList al = av.stringValueElPieces;
    if (al != null) {
      JspAttributeValuePiece avp = (JspAttributeValuePiece) al.get(0);
      if (avp != null && avp.isElFunction()) {
        end = "__ojsp_fnmappers[" + avp.elFunctionNum + eval4;
      } else {
        end = "null)";
      }
    } else {
      end = "null)";
    }

    modifyString = start + end;
      
    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, false);
    st.iprintln(result);
  } 


  /**
   * Builds the right-hand side for a single request-time value, which is either EL or a scriptlet
   * expression.
   */
  private static void emitSetValueSingleExpression(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType,
                        StringBuffer elMixedText) {
    String result = null;

    String modifyString =  null;

    boolean introspector = false; // indicates whether we are using the introspector

    if (JspUtils.isELEvaluationOn(st.parseState) && av.attributeValueHasEL()) {
      // For mixed text, basic and primitive targets convert the concatenated string. String and
      // Object targets only cast it, and any other type leaves modifyString null.
      if (elMixedText.length() > 0) {	
        // this is a complex implementation for  el mixed text
        if (basicType || pinfo.type.isPrimitive()) {
          modifyString = convertExpression(elMixedText.toString(), pinfo);

        } else {
          if (pinfo.type.equals(String.class) || 
			pinfo.type.equals(Object.class)) {

            modifyString = "(" + pinfo.type.getName() + ")" + 
                           " (" + elMixedText + ")";

          } 
        }
      } else {
        // the non mixed implementation for el
		
        String end = getELEndStr(av.stringValueElPieces);

        // Array targets are set through the runtime introspection helper, which writes the
        // property by name. The generated call is a whole statement, so introspector is set and
        // createResult emits it unchanged.
        if (pinfo.type.isArray()) {
          String fm = null;
          if ((av.stringValueElPieces.size() == 1) &&
				((JspAttributeValuePiece) av.stringValueElPieces.get(0)).isElFunction()) {
            fm = "__ojsp_fnmappers[" +
		((JspAttributeValuePiece) av.stringValueElPieces.get(0)).elFunctionNum + "]";
          } else {
            fm = "new oracle.jsp.el.OracleUnifiedFunctionMapperImpl()";
          }
          // A single EL-function piece reuses its mapper slot. Anything else gets a fresh function
          // mapper instance.
          modifyString = "OracleJspRuntime.__IntrospectHelper(" +
            fm + "," +
            "pageContext," + value + ", " + 
            beanName + ", \"" + attrName + "\"" + ");";

          introspector = true;
        } else if (pinfo.type.isPrimitive()) {

          // A primitive is used since the ExpEvaluator
          // functions return only objects

          String elexpr = "(" + getWrapper(pinfo.type) + ")" + 
			  eval1+ value + "," + 
                          getWrapper(pinfo.type) + end;

          // For an int property the EL is evaluated as java.lang.Integer and cast to it, and
          // convertExpression then adapts it to the primitive.
          modifyString = convertExpression(elexpr, pinfo);
        } else {
          // Non-primitive targets cast the evaluated object to the property's class name.
          String elexpr = "(" + pinfo.type.getName() + ")" + eval1+ 
								  value + "," + 
			  pinfo.type.getName() + end ;

          modifyString = elexpr;

        } 
     } 
    } else {

      // For an overloaded setter method, the raw expression is passed so that Java overload
      // resolution picks the method. Otherwise the expression is converted to the one declared
      // type.
      if (pinfo.isMethod() && pinfo.overloaded) {
        modifyString = value;
      } else {
        modifyString = convertExpression(value, pinfo);
      }
    }


    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, introspector);

    st.iprintln(result);
  } 

    
  /**
   * modifyString is set only when EL evaluation is on and mixed text was produced. Basic and
   * primitive targets are converted, and all other types are cast.
   */
  private static void emitSetValueCompositeDeferredValue(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType,
                        StringBuffer elMixedText) {
    String result = null;

    String modifyString =  null;

    boolean introspector = false; // indicates whether we are using the introspector

    if (JspUtils.isELEvaluationOn(st.parseState) && av.attributeValueHasEL()) {
      if (elMixedText.length() > 0) {	
        // this is a complex implementation for  el mixed text

        if (basicType || pinfo.type.isPrimitive()) {
          modifyString = convertExpression(elMixedText.toString(), pinfo);
        } else {
         modifyString = "(" + pinfo.type.getName() + ")" + " (" + elMixedText + ")";
        } 
      } 
    } 


    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, introspector);

    st.iprintln(result);
  } 
   
  /**
   * Runs the property editor now on the unquoted text. Code is emitted only when the editor
   * returns a value, EL is on, the value has EL, and the property is a String. In every other case
   * nothing is printed. Editor failures are ignored and leave val null.
   */
  private static void emitSetValuePropEditorExpression(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType, 
                        StringBuffer elMixedText) {
    String result = null;
    
    Object val = null;

    String modifyString = null;
 
    if (pinfo.propertyEditorClass != null) {
        value = av.getUnquotedValue();  // remove the quotes
        try {
          val = JspUtils.getValueFromPropertyEditor(pinfo.getName(), 
					  pinfo.type.getName(),
				 	  value,	
					  pinfo.propertyEditorClass);
        } catch (IntrospectionException e) { }

        if (val != null && JspUtils.isELEvaluationOn(st.parseState) && av.attributeValueHasEL()) {

          String end = getELEndStr(av.stringValueElPieces);

          // The editor's output text is sanitized, quoted and evaluated as an EL expression at
          // runtime.
          if (pinfo.type.equals(String.class))  {
            modifyString = "(" + pinfo.type.getName() + ")" + 
                           eval1 + "\"" + JspParseTag.sanitizeQuotedString(val.toString()) + "\"," + pinfo.type.getName() + 
			   end ;

            result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, false);
            st.iprintln(result);
          }
        }
    }
  }

  /**
   * Converts a constant through the property editor when the page is translated, then emits a
   * literal for the result.
   */
  private static void emitSetValueTrivialPropEditorConstant(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType) {
    String result = null;
   
    Object val = null; 

    String modifyString = null;

    if (pinfo.propertyEditorClass != null) {
      value = av.getUnquotedValue();  // remove the quotes
      try {
        val = JspUtils.getValueFromPropertyEditor(pinfo.getName(), 
					  pinfo.type.getName(),
				 	  value,	
					  pinfo.propertyEditorClass);
      } catch (IntrospectionException e) { }

      // The two tests run in order, so when both hold, the constructor form replaces the String
      // literal. For an Integer property and editor result 5, the code is "( new
      // java.lang.Integer( 5))".
      if (val != null) {
        if (pinfo.type.equals(String.class)) {   // no translation needed
          modifyString = "\"" + JspParseTag.sanitizeQuotedString((String)val) + "\"";
        }  
        if (basicType || pinfo.type.equals(Object.class)) {
          modifyString = "( new " + pinfo.type.getName() + 
			"( " + emitConstant(val, pinfo.type) +"))";
        }
      } 
    }


    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, false);

    st.iprintln(result);
  }

  /**
   * jsp:attribute bodies go through convertExpression and yield code text. Other constants go
   * through convertConstant and yield a value.
   */
  private static void emitSetValueTrivialPlainConstant(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			boolean basicType) {
    String result = null;
    
    Object val = null;

    String modifyString = null;
 
    if (av.isJspAttribute())
      val = JspUtils.convertExpression(value, pinfo.type);
    else
      val = JspUtils.convertConstant(value, pinfo.type);
    // When conversion fails, modifyString stays null and is passed on as is. A basic type is
    // wrapped in its constructor, and other values use emitConstant, so a short 3 gives "(short)
    // 3".
    if (val != null) {
      if (av.isJspAttribute())
        modifyString = val.toString();
      else if (basicType)
        modifyString = "( new " + pinfo.type.getName() + 
			"( " + emitConstant(val, pinfo.type) +"))";
      else
        modifyString = emitConstant(val, pinfo.type);
    } 

    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, false);

    st.iprintln(result);
  }
  
  /**
   * Fragment attributes receive the value unchanged. Every other non-trivial constant is resolved
   * at runtime by the introspection helper. For attribute foo on handler tag with value "abc", the
   * code is OracleJspRuntime.__IntrospectHelper("abc", tag, "foo").
   */
  private static void emitSetValueSingleNonTrivialConstant(
			JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value) {

    String result = null;
    
    String modifyString = null;

    boolean introspector = false; // indicates whether we are using the introspector

    if (av.desc.isFragment) {  // non-trivial types for fragments are constants
      modifyString = value;
    } else {
      modifyString =  "OracleJspRuntime.__IntrospectHelper(" + value +
             ", " + beanName + ", \"" + attrName + "\"" + ")";

      introspector = true;
    }

    result = createResult(st, pinfo, av, beanName, attrName, attrURI, value, modifyString, introspector);

    st.iprintln(result);


  }


  /**
   * Wraps modifyString into one statement. For bean b with setter method setX, the result is
   * "b.setX(expr);". For a field x, it is "b.x=expr;".
   */
  private static String createResult(
                        JspEmitState st, 
			JspBeanPropertyInfo pinfo,
			OpenJspAVInfo av,
			String beanName,
			String attrName,
                        String attrURI, 
			String value, 
			String modifyString,
			boolean introspector) {

    String result = null;

    // For a dynamic attribute, a prefix such as "p:name" is split at the first ':'. Only the local
    // part is passed as the name, and attrURI is quoted as the namespace. Without a ':', the
    // literal null is emitted as the URI.
    if (av.isDynamicAttribute()) {
      int div_loc = attrName.indexOf(':');
      String attr_name;
      String attr_uri;

      if (div_loc != -1) {
        attr_name = attrName.substring(div_loc+1);
        attr_uri = "\"" + attrURI + "\"";
      } else {
        attr_name = attrName;
        attr_uri = null;
      }

      String attr_value;
      // A value with EL uses the prepared modifyString. Any other value is converted from its raw
      // text.
      if (av.attributeValueHasEL() && JspUtils.isELEvaluationOn(st.parseState)) {
        attr_value = modifyString;
      } else {
        attr_value = convertExpression(value, pinfo);
      } 

      result = beanName + ".setDynamicAttribute(" + attr_uri + "," + "\"" + attr_name + "\"," + 
	attr_value + ");"; 
    } else if (introspector) {
      // The introspection helper call already performs the assignment, so it is emitted as its own
      // statement.
      result = modifyString + ";";
    } else {
      result = beanName + "." + pinfo.getName();

      if (pinfo.isMethod()) {
        result +=  "(" + modifyString + ");";
      } else {
        result +=  "=" + modifyString + ";";
      }
    }

    return result;
  }

  /**
   * Evaluates the whole quoted value in one runtime call and passes mapper slot elFunctionNum when
   * it is zero or more.
   */
  private static StringBuffer generateDeferredElMixed(JspEmitState st, OpenJspAVInfo av) {

    StringBuffer elMixedText = new StringBuffer();
    if (av.elFunctionNum > -1) {
      elMixedText.append(JspUtils.evstr1p + av.getQuotedValue() +  JspUtils.evstr3p + av.elFunctionNum + JspUtils.evstr4p);
    } else {
      elMixedText.append(JspUtils.evstr1p + av.getQuotedValue() +  JspUtils.evstr2p);
    }
    return elMixedText;
  }


	
  private static StringBuffer generateElMixedText(JspEmitState st, OpenJspAVInfo av) {

    StringBuffer elMixedText = new StringBuffer();

    // Output is produced only for mixed text or for a composite with functions. Otherwise the
    // empty buffer tells callers to take their non-mixed path.
    if (((av.stringValueElPieces != null) && (av.stringValueElPieces.size() > 0)
          && JspUtils.isItMixed(av.stringValueElPieces)) ||
        JspUtils.isItCompositeWithFunction(av.stringValueElPieces)) {  // it is an mixed text expression
      for (int i = 0; i < av.stringValueElPieces.size(); i++) {
        JspAttributeValuePiece avp = (JspAttributeValuePiece) av.stringValueElPieces.get(i);
        if (avp.isELPiece()) {
          if (avp.isElFunction()) {
            // Each EL piece becomes its own evaluation call and each literal piece becomes a
            // quoted string, all joined by '+'. So the text "a${x}" becomes a concatenation of "a"
            // and one evaluation of "x".
            elMixedText.append(JspUtils.evstr1 + "\""  + avp.getPiece() + "\"" + JspUtils.evstr3 + avp.elFunctionNum + JspUtils.evstr4 + "+"); 
          } else {
            elMixedText.append(JspUtils.evstr1 + "\""  + avp.getPiece() + "\"" + JspUtils.evstr2 + "+"); 
          }
        } else {
          elMixedText.append("\"" + avp.getPiece() + "\"+");
        }
      } 

      // Every piece appends a trailing '+', so the last one is dropped. The loop runs at least
      // once here, so the buffer is never empty at this point.
      elMixedText.setLength(elMixedText.length() - 1); // remove trailing '+' 
    }

    return elMixedText;
  }
      
  private static String convertExpression(String inValue, JspBeanPropertyInfo pinfo) {
    return JspUtils.convertExpression(inValue, pinfo.type);
  }

  /**
   * Turns a converted value into Java source. A byte 5 gives "(byte) 5", a char a gives "'a'", and
   * a float 1.5 gives "(float) 1.5". Other types use toString unchanged.
   */
  private static String emitConstant(Object val, Class type) {
    String text;
    if (type.equals(Byte.TYPE) || type.equals(Byte.class)) {
      text = "(byte) " + val.toString();
    } else if (type.equals(Character.TYPE) || type.equals(Character.class)) {
      text = "'" + val.toString() + "'";
    } else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
      text = "(float) " + val.toString();
    } else if  (type.equals(Short.TYPE) || type.equals(Short.class)) {
      text = "(short) " + val.toString();
    } else if  (type.equals(Object.class)) {
      text = val.toString();
    } else {
      text = val.toString();
    }
    return text;
  }
  
  /**
   * Case-insensitive match against the introspected property names, and the first match wins. If
   * nothing matches, or any exception occurs (including a failed introspection or instantiation),
   * info is left as it was.
   */
  public static void checkForPropertyEditorClass(Class beanClass,
                                             String name,
                                             JspBeanPropertyInfo info) {
    try {
      BeanInfo binfo = Introspector.getBeanInfo(beanClass);
      PropertyDescriptor[] props = binfo.getPropertyDescriptors();

      for (int i = 0; i < props.length; i++) {
        // If we match then break out with the desc pointing to the bean property
        if (name.equalsIgnoreCase(props[i].getName()) ) {
          // An editor declared on the descriptor is instantiated and its class name is recorded.
          // Note that propertyEditorClass holds an editor instance, not a class.
          Class propertyEditorClass = props[i].getPropertyEditorClass();
          if (propertyEditorClass != null) {
            info.editorClassNameFromPD = propertyEditorClass.getName();
            info.propertyEditorClass = (PropertyEditor) propertyEditorClass.newInstance();
            return;
          } else {
            // With no declared editor, a non-trivial property type takes whatever editor
            // PropertyEditorManager has registered for it, which may be null. Trivial types keep
            // the previous value.
            Class propType = props[i].getPropertyType();
            if (!JspUtils.isTrivialType(propType)) {
              info.propertyEditorClass = PropertyEditorManager.findEditor(propType);
            }
            return;
          }
        }
      }
    } catch (Exception e) {}
  }

}
