package app.util;

import d.a.b.b_2;

public final class XmlBuilder {

  public static final void addChild(b_2 elem, String name, String value) {
    elem.b(2, XmlBuilder.createElementWithValue(elem.q(), name, value));
  }

  public static final b_2 createElement(String ns, String name) {
    b_2 res = new b_2();
    res.v(name);
    res.w(ns != null ? ns : "");
    return res;
  }
  
  public static final b_2 createElementWithValue(String ns, String name, String value) {
    value = stripControlChars(value);
    b_2 res = createElement(ns, name);
    res.b(4, value);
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
