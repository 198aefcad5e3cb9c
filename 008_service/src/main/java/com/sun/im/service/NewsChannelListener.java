package com.sun.im.service;

/**
 * Hears what happens in a news channel.
 */
public interface NewsChannelListener extends ConferenceListener {

    public void onMessageRemoved(String messageId);

    /**
     * Heard when a message is published again under an existing id.
     */
    public void onMessageModified(String messageId, Message message);
}
