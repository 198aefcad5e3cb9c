package com.sun.im.gateway.http;

/**
 * Makes session ids for new HTTP binding sessions.
 */
public interface SIDGenerator {
    /**
     * SimpleSIDGenerator returns 32 hex characters made from 16 random bytes.
     */
    String generateSID();
}
