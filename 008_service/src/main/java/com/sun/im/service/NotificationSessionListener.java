package com.sun.im.service;

/**
 * The session listener of a NotificationSession: it gets the incoming messages.
 */
public interface NotificationSessionListener extends CollaborationSessionListener {

    /**
     * The NotificationServiceListener role when the service is a session of its own.
     */
    public void onMessage(Message message);
}
