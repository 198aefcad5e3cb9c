package com.sun.im.service;

/**
 * A session listener asked about authentication.
 */
public interface AuthenticationListener extends CollaborationSessionListener {

    /**
     * @param mechanisms the mechanisms the server and the provider both offer, best first
     * @return the index of the one to use
     */
    public int useAuthenticationMechanism(String[] mechanisms);

    /**
     * Told when authentication is complete; it carries no result, only the event.
     */
    public void authenticationComplete();
}
