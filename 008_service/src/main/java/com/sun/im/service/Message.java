package com.sun.im.service;

/**
 * A message being written, sent or received: headers and parts.
 */
public interface Message extends ReadOnlyMessage {

    /**
     * destination is a user address; add every recipient before the message is sent.
     */
    public void addRecipient(String destination) throws CollaborationException;

    public void setContentType(String type) throws CollaborationException;

    /**
     * The name and value are given as text; no header names are checked here.
     */
    public void setHeader(String name, String value) throws CollaborationException;

    /** A new part, not yet in the message: see addPart. */
    public MessagePart newPart() throws CollaborationException;

    /**
     * A part from newPart belongs to the message only once it is added here.
     */
    public void addPart(MessagePart part) throws CollaborationException;

    /** Sends reply to the originator of this (received) message. */
    public void sendReply(Message reply) throws CollaborationException;

    /**
     * Tells the originator of this (received) message what became of it, as a delivery
     * code: 1 received, 7 read.
     */
    public void sendStatus(int status) throws CollaborationException;
}
