package com.sun.im.service;

/**
 * An invitation to a conference.
 */
public interface InviteMessage extends Message {

    /** Accepts or declines; the inviter hears of it. */
    public void rsvp(boolean accept) throws CollaborationException;
}
