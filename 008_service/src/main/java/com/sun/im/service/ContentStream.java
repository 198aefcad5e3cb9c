package com.sun.im.service;

/**
 * An incoming stream waiting to be accepted or rejected.
 */
public interface ContentStream {

    /** The transfer methods offered, as namespaces ("http://jabber.org/protocol/ibb", ...). */
    public String[] getSupportedMethods();

    /**
     * method is one of getSupportedMethods; the listener hears started and then closed.
     */
    public void accept(String method, ReceiverStreamingProfile profile,
                       ContentStreamListener listener)
            throws CollaborationException;

    public void reject(String reason) throws CollaborationException;
}
