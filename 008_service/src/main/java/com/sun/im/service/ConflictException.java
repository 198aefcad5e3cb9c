package com.sun.im.service;

/**
 * Thrown when the object to create exists already (for example a news channel of that name).
 */
public class ConflictException extends CollaborationException {

    /**
     * Thrown by NewsService.newNewsChannel when the channel id is taken.
     */
    public ConflictException() {
        super();
    }

    public ConflictException(String msg) {
        super(msg);
    }

    public ConflictException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
