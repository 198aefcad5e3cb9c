package com.sun.im.service;

/**
 * A part of a message: text, or the bytes of an attached file.
 */
public interface MessagePart {

    /** The content as text; bytes are read as UTF-8. */
    public String getContent() throws CollaborationException;

    public void setContent(String content) throws CollaborationException;

    public void setContent(String content, String type) throws CollaborationException;

    /**
     * Bytes for an attachment; set a file name with setContentName so getContentName is not null.
     */
    public void setContent(byte[] content, String type) throws CollaborationException;

    public byte[] getBytes() throws CollaborationException;

    public String getContentType();

    /** The file name of an attachment; null for a text part. */
    public String getContentName();

    public void setContentName(String name);
}
