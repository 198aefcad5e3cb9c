package com.sun.im.desktop;

/**
 * Thrown by the messenger to a bean when a request cannot be carried out.
 */
public class MessengerException extends Exception {

    public MessengerException() {
        super();
    }

    /**
     * msg becomes getMessage(); the no-argument form leaves it null.
     */
    public MessengerException(String msg) {
        super(msg);
    }
}
