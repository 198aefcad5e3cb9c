package com.sun.im.service;

/**
 * The session listener of a ConferenceSession: it gets the invitations.
 */
public interface ConferenceSessionListener extends CollaborationSessionListener {

    /**
     * Same role as ConferenceServiceListener.onInvite when the service is a session of its own.
     */
    public void onInvite(Conference conference, InviteMessage message);
}
