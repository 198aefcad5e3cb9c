package com.sun.im.service;

import java.util.Collection;

/**
 * The news service as a session of its own.
 */
public interface NewsSession extends NewsService, CollaborationSession {

    /**
     * The channels whose names match pattern.
     */
    public Collection listNewsChannels(String pattern) throws CollaborationException;
}
