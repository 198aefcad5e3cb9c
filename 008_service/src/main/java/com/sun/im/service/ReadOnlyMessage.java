package com.sun.im.service;

/**
 * What can be read of a message.
 */
public interface ReadOnlyMessage {

    public String getMessageId();

    /** The sender's full address, user@domain/resource. */
    public String getOriginator();

    public String[] getRecipients();

    /** "text/plain", "text/html", "application/x-iim-poll", ... */
    public String getContentType();

    /** A header ("subject", ...); null when absent. */
    public String getHeader(String name);

    /**
     * The content of the message; getContentType tells how to read it.
     */
    public MessagePart[] getParts();
}
