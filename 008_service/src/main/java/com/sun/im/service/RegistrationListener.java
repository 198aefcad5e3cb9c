package com.sun.im.service;

import java.util.Map;

/**
 * Takes part in registering an account (a new user, or with a gateway), changing a password
 * or unregistering.
 */
public interface RegistrationListener {

    /**
     * Fills in the fields the server asks for. fields holds each field name ("username",
     * "password", ...) with its value so far, often ""; the listener puts the values.
     * @return false to give up
     */
    public boolean fillRegistrationInformation(Map fields, String server);

    /** The registration, unregistration or password change was done. */
    public void registered(String server);

    /**
     * The counterpart of registered: the registration, unregistration or password change with
     * server was not done.
     */
    public void registrationFailed(String server, String reason);
}
