/*
 * Describes a bean property backed by a reflected Field: its type comes from the field, it is
 * never multi-valued, and its name is the field's name.
 */
package oracle.jsp.parse;

import java.lang.reflect.Field;

public class JspBeanFieldInfo extends JspBeanPropertyInfo {
   public Field   field;
   
   public JspBeanFieldInfo(Field f) {
     field = f;
     type = field.getType();
     isMultiValue = false;
   }

   public Field getField()
   {
     return field;
   }

   public boolean isField()
   {
     return true;
   }

   public String getName() { return field.getName();}
   
}
