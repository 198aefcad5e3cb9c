package com.sun.im.desktop;

import com.sun.im.service.ReadOnlyMessage;

/**
 * Gets the incoming messages a bean registered for through MessengerAppContext.
 */
public interface MessengerMessageListener {

    /**
     * Called for each incoming message the bean registered for; the message is read-only.
     */
    public void onMessage(ReadOnlyMessage message);
}
