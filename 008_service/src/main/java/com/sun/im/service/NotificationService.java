package com.sun.im.service;

/**
 * Sends and receives messages (alerts, polls, replies) between users.
 */
public interface NotificationService {

    /** The listener gets each incoming message. */
    public void initialize(NotificationServiceListener listener) throws CollaborationException;

    /**
     * Starts with no recipient; add some with addRecipient before sending.
     */
    public Message createMessage() throws CollaborationException;

    /** A message with one recipient. */
    public Message createMessage(String destination) throws CollaborationException;

    /**
     * No replies or receipts are heard; use the overload with a listener for those.
     */
    public void sendMessage(Message message) throws CollaborationException;

    /**
     * Sends the message; the listener gets the recipients' replies and delivery receipts.
     */
    public void sendMessage(Message message, MessageStatusListener listener)
            throws CollaborationException;
}
