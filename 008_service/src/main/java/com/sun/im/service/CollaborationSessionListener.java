package com.sun.im.service;

/**
 * Hears of a session's errors.
 */
public interface CollaborationSessionListener {

    /**
     * Also told when the connection is lost, as setSessionListener says.
     */
    public void onError(CollaborationException e);
}
