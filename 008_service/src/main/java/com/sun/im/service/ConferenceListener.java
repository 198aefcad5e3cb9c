package com.sun.im.service;

/**
 * Hears what happens in a joined conference. Events are documents ConferenceEventHelper
 * reads.
 */
public interface ConferenceListener {

    public void onMessageAdded(Message message);

    public void onModeratedMessageAdded(Message message);

    public void onModeratedMessageStatus(Message message, int status, String reason);

    /**
     * event is an XML document; read it with new ConferenceEventHelper(event).
     */
    public void onEvent(String event);

    public void onError(CollaborationException e);
}
