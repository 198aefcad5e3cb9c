package com.sun.im.desktop;

import java.awt.event.ItemListener;

import javax.swing.ImageIcon;

/**
 * Event listener of a bean shown as a toggle button; isSelected gives the button's first state and
 * itemStateChanged is called when the user toggles it. The getters return null until a bean
 * overrides them.
 */
public abstract class MessengerItemListener implements MessengerEventListener, ItemListener {

    /**
     * Gives only the toggle's first state; later changes made by the user arrive through
     * ItemListener.itemStateChanged.
     */
    public abstract boolean isSelected();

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
