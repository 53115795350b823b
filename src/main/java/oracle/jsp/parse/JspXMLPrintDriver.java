/*
 * Prints an XML DOM tree compactly. Line breaks and indentation are added only around elements
 * whose parent has no text or CDATA child, so mixed content gets no extra whitespace. printElement
 * wraps the superclass print in output-style switches and calls foundTextChild on the element's
 * parent to decide which style to use.
 */
package oracle.jsp.parse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import oracle.xml.parser.v2.XMLCDATA;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLOutputStream;
import oracle.xml.parser.v2.XMLPrintDriver;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JspXMLPrintDriver extends XMLPrintDriver
{
   public JspXMLPrintDriver(OutputStream os)
   {
      super(os);
   }

   public JspXMLPrintDriver(PrintWriter pw)
   {
      super(pw);
   }

   public void printElement(XMLElement xe) throws IOException
   {
      boolean   parentFoundText = foundTextChild(xe.getParentNode());
      boolean   hasNext = (xe.getNextSibling() != null);

      // When the parent holds no text, a newline and indent go before the element, except for the
      // document's root element, which gets no leading newline.
      if (!parentFoundText)
         {
            out.setOutputStyle(XMLOutputStream.PRETTY);
            if (!(xe.getParentNode() instanceof XMLDocument))
               {
               out.writeNewLine();
               out.writeIndent();
               }
         }

      // The element itself is always printed in COMPACT style.
      out.setOutputStyle(XMLOutputStream.COMPACT);
      super.printElement(xe);

      if (!parentFoundText)
         {
            out.setOutputStyle(XMLOutputStream.PRETTY);
            // Only after the last sibling is a newline written one indent level lower; the indent
            // level is then restored for the caller.
            if (!hasNext)
               {
                  out.addIndent(-1);
                  out.writeNewLine();
                  out.writeIndent();
                  out.addIndent(1);
               }
         }

      // The output is left in COMPACT style on return, whichever branch ran.
      out.setOutputStyle(XMLOutputStream.COMPACT);
   }

   /**
    * Returns true only if n is an XMLElement with at least one direct XMLText or XMLCDATA child; a
    * document or any other node type gives false.
    */
   protected boolean foundTextChild(Node n)
   {
      if (!(n instanceof XMLElement))
         return false;

      XMLElement  xe = (XMLElement) n;
      boolean     foundText = false;

      NodeList  nl = xe.getChildNodes();
      int       len = nl.getLength();

      for (int i = 0; i < len; i++)
      {
         n = nl.item(i);
         if ((n instanceof XMLText) || (n instanceof XMLCDATA))
            {
               foundText = true;
               break;
            }
      }

      return foundText;
   }
}
