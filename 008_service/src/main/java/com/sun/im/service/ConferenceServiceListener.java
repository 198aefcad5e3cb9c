package com.sun.im.service;

/**
 * Gets invitations to conferences.
 */
public interface ConferenceServiceListener {

    /**
     * Answer with message.rsvp; joining is a separate call on conference.
     */
    public void onInvite(Conference conference, InviteMessage message);
}
