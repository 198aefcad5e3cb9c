package com.meltatra.im.client.util;

import javax.swing.UIManager;

/**
 * Sets the Swing look and feel; call before any window is built.
 */
public final class ViewUtility {

    private ViewUtility() {
    }

    /**
     * Throws when the class cannot be found or loaded, or when the look and feel is not supported
     * on this platform.
     */
    public static void setLAF(String className) throws Exception {
        UIManager.setLookAndFeel(className);
    }

    /**
     * The look and feel of the platform the messenger runs on.
     */
    public static void setDefaultLAF() {
        // A failure is printed and ignored, and the current look and feel stays.
        try {
            setLAF(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Failed to set system look and feel: " + e.toString());
        }
    }

    /**
     * The look and feel that is the same on every platform.
     */
    public static void setJavaLAF() {
        try {
            setLAF(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            System.out.println("Failed to set Java look and feel: " + e.toString());
        }
    }
}
