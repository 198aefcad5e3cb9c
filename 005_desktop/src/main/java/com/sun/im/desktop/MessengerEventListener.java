package com.sun.im.desktop;

import java.util.EventListener;

import javax.swing.ImageIcon;

/**
 * Listener a bean hands to a container; the container builds the bean's control from the
 * label, image and tooltip given here.
 */
public interface MessengerEventListener extends EventListener {

    /**
     * MessengerActionListener and MessengerItemListener return null from all four getters unless a
     * bean overrides them.
     */
    public String getLabel();

    public String getImage();

    public ImageIcon getIcon();

    public String getToolTipText();
}
