/*
 * Creates kxml2 kdom elements for SOAP requests. createElement sets the name and namespace,
 * storing a null namespace as the empty string. createElementWithValue adds one text child (kdom
 * type 4) holding the value after stripControlChars, so a null value yields an element with empty
 * text. addChild appends such an element (type 2) under a parent, in the parent's namespace.
 */
package app.util;

import org.kxml2.kdom.Element;

public final class XmlBuilder {

  public static final void addChild(Element elem, String name, String value) {
    elem.addChild(2, XmlBuilder.createElementWithValue(elem.getNamespace(), name, value));
  }

  public static final Element createElement(String ns, String name) {
    Element res = new Element();
    res.setName(name);
    res.setNamespace(ns != null ? ns : "");
    return res;
  }
  
  public static final Element createElementWithValue(String ns, String name, String value) {
    value = stripControlChars(value);
    Element res = createElement(ns, name);
    res.addChild(4, value);
    return res;
  }

  // removes SUB (0x1A) characters; returns "" for null or empty text
  public static final String stripControlChars(String text) {
    if ((text != null) && (text.length() != 0)) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < text.length(); ++i) {
        char c = text.charAt(i);
        if (c != 0x1A) {
          buf.append(c);
        }
      }
      return buf.toString();
    }
    return "";
  }
  
}
