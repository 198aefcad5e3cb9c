package com.sun.im.gateway.http;

/**
 * Builds and sends the response to one client request.
 */
public interface ContentHandler {

    void setSession(HTTPBindSession session);

    void setRid(long rid);

    void setKey(String key);

    void setHeader(String header);

    void setFooter(String footer);

    /**
     * Content is sent between the header and the footer when done() is called.
     */
    void appendContent(String content);

    /**
     * Sends header, content and footer to the client; throws if already done.
     */
    void done() throws IllegalStateException;
}
