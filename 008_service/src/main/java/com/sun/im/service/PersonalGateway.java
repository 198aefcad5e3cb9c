package com.sun.im.service;

/**
 * A gateway to another messaging service.
 */
public interface PersonalGateway extends PersonalStoreEntry {

    /**
     * The listener supplies the gateway's fields and hears the result.
     */
    public void register(RegistrationListener listener) throws CollaborationException;

    public void unregister(RegistrationListener listener) throws CollaborationException;
}
