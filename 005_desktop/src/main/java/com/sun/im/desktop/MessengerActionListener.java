package com.sun.im.desktop;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

/**
 * Event listener of a bean shown as a push button; the messenger calls actionPerformed when the
 * button is pressed. The getters return null until a bean overrides them.
 */
public abstract class MessengerActionListener implements MessengerEventListener, ActionListener {

    /**
     * Every getter returns null here; a bean gets a label, image, icon or tooltip only by
     * overriding it.
     */
    public String getLabel() {
        return null;
    }

    public String getImage() {
        return null;
    }

    public ImageIcon getIcon() {
        return null;
    }

    public String getToolTipText() {
        return null;
    }
}
