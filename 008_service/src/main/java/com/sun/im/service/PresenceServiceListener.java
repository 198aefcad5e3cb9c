package com.sun.im.service;

/**
 * Hears of presence subscription requests.
 */
public interface PresenceServiceListener {

    /**
     * A user asks to watch the session user's presence; the first tuple's contact is the
     * asking user. Answer with PresenceService.authorize or cancel.
     */
    public void onSubscribeRequest(Presence p);
}
