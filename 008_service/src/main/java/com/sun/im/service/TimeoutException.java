package com.sun.im.service;

/**
 * Thrown when the server did not answer in time.
 */
public class TimeoutException extends CollaborationException {

    /**
     * Extends CollaborationException; catch this first to handle a time-out on its own.
     */
    public TimeoutException() {
        super();
    }

    public TimeoutException(String msg) {
        super(msg);
    }

    public TimeoutException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
