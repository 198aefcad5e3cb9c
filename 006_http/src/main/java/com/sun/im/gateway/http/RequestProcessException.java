package com.sun.im.gateway.http;

/**
 * A client request could not be processed; the error has already been set for the client.
 */
public class RequestProcessException extends Exception {
    /**
     * msg is only for the log; the client's error is already set.
     */
    public RequestProcessException(String msg) {
        super(msg);
    }
}
