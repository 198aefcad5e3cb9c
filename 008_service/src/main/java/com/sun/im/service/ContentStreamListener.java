package com.sun.im.service;

/**
 * Hears the start and end of a stream.
 */
public interface ContentStreamListener {

    /**
     * closed reports the end; status 0 there means the stream finished.
     */
    public void started();

    /** @param status 0 when done, otherwise a failure described by reason */
    public void closed(int status, String reason);
}
