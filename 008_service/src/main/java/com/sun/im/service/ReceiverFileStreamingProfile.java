package com.sun.im.service;

import java.io.File;

/**
 * An incoming file.
 */
public interface ReceiverFileStreamingProfile extends ReceiverStreamingProfile {

    /** The file name the sender gives (not to be trusted as a path). */
    public String getName();

    /** Where the received bytes go. */
    public void addOutput(File file);

    /**
     * @return 0 when the received file matches what the sender announced, 1 when not
     * @throws IllegalStateException before the stream is closed
     */
    public int checkIntegrity();
}
