package com.sun.im.desktop;

import java.awt.Component;

/**
 * A messenger window part that hosts bean controls.
 */
public interface MessengerContainer {

    /**
     * The context through which a bean registers a MessengerMessageListener.
     */
    public MessengerAppContext getAppContext();

    public Component getComponent();

    public void outputError(String errorText);

    public void setServerArchive(boolean b);
}
