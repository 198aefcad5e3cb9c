package com.sun.im.service;

import java.util.Collection;

/**
 * The conference service as a session of its own.
 */
public interface ConferenceSession extends ConferenceService, CollaborationSession {

    /** The public conferences the user keeps in the personal store. */
    public Collection listPublicConferences(String domain) throws CollaborationException;
}
