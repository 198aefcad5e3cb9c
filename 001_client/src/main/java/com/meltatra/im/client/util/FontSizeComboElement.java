/*
 * Combo box item that holds one of five allowed point sizes, together with a static table that
 * maps each size to an HTML font size. The constructor rejects any other size, toString shows the
 * bare number, and equals accepts either another element or any object whose string form parses as
 * an integer.
 */
package com.meltatra.im.client.util;

import java.util.Hashtable;

/**
 * Element for ComboBox to represent font size
 */
public class FontSizeComboElement {
  /** Maps point sizes to HTML font sizes */
  public static Hashtable htmlSizes;
  
  public static final int[] availablePointSizes = { 12, 14, 18, 24, 32 };
 
  int _ptSize = 0;

  static {
  // Each point size maps to 3 plus its index, stored as strings: "12" → "3", "18" → "5", "32" →
  // "7".
  htmlSizes = new Hashtable();
  for (int i = 0; i < availablePointSizes.length; i++)
      htmlSizes.put(String.valueOf(availablePointSizes[i]),
              String.valueOf(3 + i));
  }
  
  public FontSizeComboElement(int ptValue) throws Exception {
    // Accept only one of the available point sizes
    boolean sizeIsValid = false;

    for (int i = 0; i < availablePointSizes.length; i++)
      sizeIsValid = sizeIsValid || availablePointSizes[i] == ptValue;

    if (sizeIsValid == false)
      throw new Exception(
          "com.meltatra.im.client.util.FontSizeComboElement(int): invalid size");
    _ptSize = ptValue;
  }

  public String toString() {
    return String.valueOf(_ptSize);

  }

  public boolean equals(Object e) {
    if (e instanceof FontSizeComboElement) {
        System.out.println("FontSizeComboElement.equals(FontSizeComboElement): " +
                getPointSize() + " ?= " + ((FontSizeComboElement)e).getPointSize() + " -> " + (getPointSize() == ((FontSizeComboElement)e).getPointSize()));
        return getPointSize() == ((FontSizeComboElement) e).getPointSize();
    } else if (e instanceof Object) {
        System.out.println("FontSizeComboElement.equals(Object): " +
                String.valueOf(getPointSize()) + " ?= " +
                e.toString() + " -> " + (getPointSize() == Integer.parseInt(e.toString())));
        return getPointSize() == Integer.parseInt(e.toString());
    } else
      return false;
  }

  public int getSize() {
    return _ptSize;
  }

  public int getHTMLSize() {
    // This lookup always finds a key, because the constructor admits only sizes present in
    // htmlSizes.
    return Integer.parseInt((String)htmlSizes.get(String.valueOf(_ptSize)));
  }    
    
  public int getPointSize() {
    return _ptSize;
  }    
    
}
