package com.sun.im.service;

/**
 * Gets incoming messages.
 */
public interface NotificationServiceListener {

    /**
     * Each incoming message; answer with message.sendReply or sendStatus.
     */
    public void onMessage(Message message);
}
