/*
 * Callback passed to StreamingService.initialize to receive each incoming stream.
 */
package com.sun.im.service;

/**
 * Gets incoming streams.
 */
public interface StreamingServiceListener {

    public void onContentStream(String sender, ReceiverStreamingProfile profile,
                                ContentStream stream);
}
