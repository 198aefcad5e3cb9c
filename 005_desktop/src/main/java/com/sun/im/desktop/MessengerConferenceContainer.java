package com.sun.im.desktop;

/**
 * A chat or conference room that hosts bean controls.
 */
public interface MessengerConferenceContainer extends MessengerContainer {

    /**
     * Sends the text to the room as the current user.
     */
    public void addTextMessage(String text) throws MessengerException;

    /**
     * Registers for the room's text messages and events until removeConferenceListener is called
     * with the same listener.
     */
    public void addConferenceListener(MessengerConferenceListener listener);

    public void removeConferenceListener(MessengerConferenceListener listener);
}
