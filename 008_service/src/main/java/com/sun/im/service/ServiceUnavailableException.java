package com.sun.im.service;

/**
 * Thrown when the server offers no such service (for example no user search).
 */
public class ServiceUnavailableException extends CollaborationException {

    /**
     * A CollaborationException, so a catch of that also catches this; catch this first to tell it
     * apart.
     */
    public ServiceUnavailableException() {
        super();
    }

    public ServiceUnavailableException(String msg) {
        super(msg);
    }

    public ServiceUnavailableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
