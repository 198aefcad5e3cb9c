package com.sun.im.service;

/**
 * What a receiver knows of an incoming stream.
 */
public interface ReceiverStreamingProfile {
}
