package com.sun.im.service;

import java.io.File;

/**
 * Sends and receives files.
 */
public interface StreamingService {

    /** The listener gets incoming streams. */
    public void initialize(StreamingServiceListener listener) throws CollaborationException;

    /**
     * Offers the file to the recipient; listener.closed tells the end (status 0 when sent),
     * a refusal included.
     */
    public void sendFile(String recipient, File file, ContentStreamListener listener)
            throws CollaborationException;
}
