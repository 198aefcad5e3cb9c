package com.sun.im.service;

import java.util.Collection;

/**
 * News channels (topics): published messages kept for their subscribers.
 */
public interface NewsService {

    /**
     * @throws ConflictException when the channel exists
     */
    public NewsChannel newNewsChannel(String id, NewsChannelListener listener, int access)
            throws CollaborationException;

    /**
     * All channels, whatever the user's privilege on them.
     */
    public Collection listNewsChannels() throws CollaborationException;

    /** The channels on which the user has at least that privilege. */
    public Collection listNewsChannels(int access) throws CollaborationException;

    /**
     * The channels joined through NewsChannel.subscribe.
     */
    public Collection getSubscribedNewsChannels() throws CollaborationException;
}
