package com.sun.im.service;

/**
 * Hears the answers to invitations.
 */
public interface InviteMessageStatusListener {

    /**
     * Carries the invitee's reply message; the other overload carries only the answer.
     */
    public void onRsvp(String destination, Message message, boolean accepted);

    public void onRsvp(String destination, boolean accepted);
}
