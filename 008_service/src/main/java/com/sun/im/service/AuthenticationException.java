package com.sun.im.service;

/**
 * Thrown when the server refused the user name or password.
 */
public class AuthenticationException extends CollaborationException {

    /**
     * Without a message, so getMessage() returns null.
     */
    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String msg) {
        super(msg);
    }

    public AuthenticationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
