package com.sun.im.service;

/**
 * The checked exception of the collaboration API. The subclasses name the failures callers
 * tell apart.
 */
public class CollaborationException extends Exception {

    public CollaborationException() {
        super();
    }

    public CollaborationException(String msg) {
        super(msg);
    }

    /**
     * Keeps the lower-level exception as the cause; the factory wraps class-loading failures this
     * way.
     */
    public CollaborationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
