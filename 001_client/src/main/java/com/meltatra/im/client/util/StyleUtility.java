/*
 * Lazily builds one plain style, derived from a new style context's default style with bold,
 * italic and underline turned off, and returns that same instance to every caller.
 */
package com.meltatra.im.client.util;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Shared text styles.
 */
public final class StyleUtility {

    private static Style _plainStyle = null;

    private StyleUtility() {
    }

    /**
     * Plain text: not bold, italic or underlined, in the default font.
     */
    public static synchronized Style getPlainStyle() {
        // The method is synchronized, so only the first call builds the style and each later call
        // gets the same object; any attribute a caller changes on it changes for all callers.
        if (_plainStyle == null) {
            StyleContext sc = new StyleContext();
            _plainStyle = sc.addStyle("plain", sc.getStyle(StyleContext.DEFAULT_STYLE));
            StyleConstants.setBold(_plainStyle, false);
            StyleConstants.setItalic(_plainStyle, false);
            StyleConstants.setUnderline(_plainStyle, false);
        }
        return _plainStyle;
    }
}
