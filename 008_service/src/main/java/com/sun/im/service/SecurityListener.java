package com.sun.im.service;

/**
 * A session listener asked about securing the connection (TLS).
 */
public interface SecurityListener extends CollaborationSessionListener {

    /** Whether to start TLS where the server offers it. */
    public boolean useTLS();

    /** Whether to go on unencrypted where TLS can't be had. */
    public boolean continueInClear();

    /**
     * Called once the TLS handshake has finished.
     */
    public void securityHandshakeComplete();
}
