package com.sun.im.gateway.http;

/**
 * Base implementation of <code>ContentHandler</code>.  It keeps the session, request
 * ID, key, header and footer of a response and builds the complete response from them.
 *
 */
public abstract class AbstractContentHandler implements ContentHandler {
    
    /** The session invoking this handler */
    protected HTTPBindSession session;
    
    /** Flag indicating whether this response has been flushed */
    private boolean flushed = false;
    
    /** The request ID */
    private long rid = 0;
    
    /** The key passed along with the enqueued response */
    private String key = null;
    
    /** Response header, never null */
    protected String header = "";
    
    /** Response footer, never null */
    protected String footer = "";
    
    /**
     * Hands the header, content, footer, rid and key to the session in one call; throws
     * IllegalStateException if the flushed flag is already set. This method never sets the flag
     * itself, so a caller must call setFlushed(true) to stop a second enqueue.
     */
    protected void enqueueResponse() {
        if (isFlushed()) {
            throw new IllegalStateException("enqueueResponse already invoked");
        } else {
            session.enqueueResponse(getHeader(), getContent(), getFooter(), getRid(), getKey());
        }
    }
    
    /** Sets the flushed state */
    protected void setFlushed(boolean flushed) {
        this.flushed = flushed;
    }
    
    /** Returns whether this response is flushed */
    protected boolean isFlushed() {
        return this.flushed;
    }
    
    /**
     * Returns an XMPP body content.  The implementing class is responsible for
     * constructing the content specific to the intent conveyed by the received content.
     *
     * @return       content for response body
     */
    protected abstract String getContent();
    
    /**
     * Returns the complete response: header, content and footer.
     *
     * @return       A <code>response</code> value
     */
    protected String generateResponse() {
        // These asserts run only with assertions enabled; otherwise a null content from a subclass
        // is appended as the text "null".
        assert null != getHeader();
        assert null != getContent();
        assert null != getFooter();
        // Header and footer can't be null here because their setters turn null into "". Example:
        // header "<a>", content "x" and footer "</a>" give "<a>x</a>".
        return new StringBuffer().append(getHeader()).append(getContent()).append(getFooter()).toString();
    }
    
    /**
     * This creates a response string and returns its length in characters
     *
     * @return the content length
     */
    public int getLength() {
        // Builds the full response each time it is called, so the length always matches the
        // current header, content and footer. The count is in chars, not bytes.
        return generateResponse().length();
    }
    
    /**
     * Provides the session servicing the current request.  This is intended for use
     * by the subclasses to identify the destination of the response.
     *
     * @param       session HTTP session
     */
    public void setSession(HTTPBindSession session) {
        this.session = session;
    }
    
    /**
     * Returns the session servicing the request
     *
     * @return       session
     */
    public HTTPBindSession getSession() {
        return this.session;
    }
    
    /**
     * Sets the request ID associated with the received request.
     *
     * @param       rid  request ID
     */
    public void setRid(long rid) {
        this.rid = rid;
    }
    
    /**
     * Returns the RID set for this handler
     *
     * @return       rid request ID
     */
    public long getRid() {
        return rid;
    }
    
    /** Return header */
    public String getHeader() {
        return header;
    }
    
    /** Set header; null becomes an empty string */
    public void setHeader(String header) {
        // Turning null into "" keeps generateResponse from appending the text "null".
        this.header = (null == header) ? "" : header;
    }
    
    /** Return footer */
    public String getFooter() {
        return footer;
    }
    
    /** Set footer; null becomes an empty string */
    public void setFooter(String footer) {
        this.footer = (null == footer) ? "" : footer;
    }
    
    /**
     * Set the key passed along with the enqueued response
     * @param key the key
     */
    public void setKey(String key) {
        this.key = key;
    }
    
    /**
     * Returns the key passed along with the enqueued response
     */
    public String getKey() {
        return key;
    }
}
