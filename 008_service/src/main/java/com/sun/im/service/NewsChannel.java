package com.sun.im.service;

/**
 * A news channel. addMessage publishes; publishing with the id of an existing message
 * replaces it.
 */
public interface NewsChannel extends Conference {

    /**
     * messageId is the id the message was published with; subscribers hear onMessageRemoved.
     */
    public void removeMessage(String messageId) throws CollaborationException;

    /** Subscribes; the listener gets the channel's messages. */
    public void subscribe(NewsChannelListener listener) throws CollaborationException;

    public void setListener(NewsChannelListener listener) throws CollaborationException;
}
