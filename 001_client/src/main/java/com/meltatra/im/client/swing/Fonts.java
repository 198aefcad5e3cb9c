/*
 * Static helpers that change fonts on AWT and Swing components.
 */
package com.meltatra.im.client.swing;

import java.awt.Component;
import java.awt.Font;

/** 
 * <p>
 * Font helpers for components.
 * </p>
 * 
 */
public final class Fonts {
    
    public static void dialogBold12(Component component){
        return;
    }
    
    /**
     * Keeps family and style; components without a font are left alone.
     */
    public static void setFontSize(Component component, float size){
        Font font = component.getFont();
        if (font != null){
            component.setFont(font.deriveFont(size));
        }
    }
}
