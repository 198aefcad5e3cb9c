package com.sun.im.service;

/**
 * Conference rooms. Access and privilege codes: 1 none, 2 read, 4 write, 16 manage.
 */
public interface ConferenceService {

    /** The listener gets invitations. */
    public void initialize(ConferenceServiceListener listener) throws CollaborationException;

    /**
     * A new private room with a name of the service's choosing, joined with listener.
     * @param access the default access of others
     */
    public Conference setupConference(ConferenceListener listener, int access)
            throws CollaborationException;

    /** A new public room of that name, joined with listener. */
    public Conference setupPublicConference(String name, ConferenceListener listener,
                                            int access)
            throws CollaborationException;

    /** The existing public room at destination; null when there is none. */
    public Conference getPublicConference(String destination) throws CollaborationException;

    /** The public rooms on which the user has at least that privilege. */
    public Conference[] listConference(int access) throws CollaborationException;
}
