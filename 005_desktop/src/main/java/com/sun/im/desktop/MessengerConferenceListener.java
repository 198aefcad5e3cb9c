package com.sun.im.desktop;

/**
 * Told of what happens in a room a bean listens to.
 */
public interface MessengerConferenceListener {

    /**
     * Called for each text message posted in the room.
     */
    public void onTextMessageAdded(String from, String text);

    public void onEvent(String type, boolean value);
}
