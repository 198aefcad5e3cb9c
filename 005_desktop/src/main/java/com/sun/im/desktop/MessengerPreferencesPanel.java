package com.sun.im.desktop;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * A bean's tab in the settings window. The panel reads its values from the user's properties
 * when the window opens and writes them back when the user saves.
 */
public abstract class MessengerPreferencesPanel extends JPanel {

    /**
     * Shown as this tab's title in the settings window.
     */
    public abstract String getTitle();

    /**
     * Called with the user's properties each time the settings window opens.
     */
    public abstract void loadPreferences(Properties p) throws MessengerException;

    public abstract void savePreferences(Properties p) throws MessengerException;
}
