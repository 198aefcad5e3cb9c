package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

import java.io.IOException;

/**
 * Base implementation of <code>ErrorHandler</code>.
 *
 */
public abstract class AbstractErrorHandler implements ErrorHandler  {
    private String condition = null;
    private int id = 0;
    private String uri = null;
    private String remoteError = null;
    private boolean noContent = false;
    private String sid = null;
    private boolean messageServer = false;
    private HTTPBindSession session = null;
    /**
     * A rid of -1 means none has been set; the content handler starts at 0 instead.
     */
    private long rid = -1;
    private String key = null;
    
    protected AbstractErrorHandler() {
    }
    
    /**
     * Returns null when noContent is set, so callers must allow for a null result. A null
     * condition becomes "undefined-condition". A remote error takes priority and replaces the uri
     * element. Both are appended as given, with no escaping.
     */
    protected String generateError(String type, int id, String condition) {
        if (isNoContent()) {
            return null;
        }
        if (null == condition) {
            condition = "undefined-condition";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<body type='")
        .append(type)
        .append("' condition='")
        .append(condition)
        .append("' xmlns='http://jabber.org/protocol/httpbind'>");
        if (null != getRemoteError()) {
            sb.append(getRemoteError());
        } else if (null != getUri()) {
            sb.append("<uri>").append(getUri()).append("</uri>");
        }
        sb.append("</body>");
        return sb.toString();
    }
    
    /**
     * The session is removed by sid before terminateConnectionImpl runs, so removal still happens
     * even if sending the terminate fails. When sid is null, only the terminate is sent.
     */
    public void terminateConnection() {
        String sid = getSid();
        if (null != sid) {
            // The flag from setMessageServerOnTermination is passed through unchanged to the
            // session manager.
            HTTPBindSessionManager.getInstance().forceRemoveSession(sid, isMessageServerOnTermination());
        }
        try {
            terminateConnectionImpl();
        } catch (IOException ioEx) {
            GatewayLog.debug("Exception sending terminate to client", ioEx);
            GatewayLog.error("Exception sending terminate to client" + ioEx);
        }
    }
    
    public void sendError() {
        try {
            sendErrorImpl();
        } catch (IOException ioEx) {
            GatewayLog.debug("Exception sending error to client", ioEx);
            GatewayLog.error("Exception sending error to client" + ioEx);
        }
    }
    
    protected abstract void terminateConnectionImpl() throws IOException;
    protected abstract void sendErrorImpl() throws IOException;
    
    /**
     * Getter for property condition.
     * @return Value of property condition.
     */
    public String getCondition() {
        return condition;
    }
    
    /**
     * Setter for property condition.
     * @param condition New value of property condition.
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }
    
    /**
     * Getter for property id.
     * @return Value of property id.
     */
    public int getId() {
        return id;
    }
    
    /**
     * Setter for property id.
     * @param id New value of property id.
     */
    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Getter for property remoteError.
     * @return Value of property remoteError.
     */
    public String getRemoteError() {
        return remoteError;
    }
    
    /**
     * Setter for property remoteError.
     * @param remoteError New value of property remoteError.
     */
    public void setRemoteError(String remoteError) {
        this.remoteError = remoteError;
    }
    
    /**
     * Getter for property uri.
     * @return Value of property uri.
     */
    public String getUri() {
        return uri;
    }
    
    /**
     * Setter for property uri.
     * @param uri New value of property uri.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }
    
    public boolean isNoContent() {
        return noContent;
    }
    
    public void setNoContent(boolean noContent) {
        this.noContent = noContent;
    }
    
    /**
     * Sets the session id to be invalidated when this handler executes 
     * the <code>terminateConnection</code> method.
     *
     * @param       sid session id
     */
    public void setSid(String sid) {
        this.sid = sid;
    }
    
    /**
     * Returns the session id to be invalidated on connection termination
     *
     * @return       sid session id
     */
    public String getSid() {
        return this.sid;
    }
    
    /**
     * Sets the flag handed to the session manager when the session is
     * force-removed on termination.
     * @param messageServer the flag value
     */
    public void setMessageServerOnTermination(boolean messageServer) {
        this.messageServer = messageServer;
    }
    
    /**
     * Returns the flag handed to the session manager when the session is
     * force-removed on termination.
     * @return the flag value
     */
    public boolean isMessageServerOnTermination() {
        return this.messageServer;
    }	
    
    /**
     * Returns the session servicing the current request.
     *
     * @return session HTTP session
     *
     */
    public HTTPBindSession getSession() {
        return session;
    }
    
    /**
     * Sets the session servicing the request.
     *
     * @param session session
     *
     */
    public void setSession(HTTPBindSession session) {
        this.session = session;
    }
    
    /**
     * Returns the RID set for this handler
     *
     * @return request id
     *
     */
    public long getRid() {
        return rid;
    }
    
    /**
     * Sets the RID for this handler
     *
     * @param rid request id
     *
     */
    public void setRid(long rid) {
        this.rid = rid;
    }
    
    /**
     * Set the key for this handler
     * @param key the key
     */
    public void setKey(String key) {
        this.key = key;
    }
    
    /**
     * Returns the key for this handler
     */
    public String getKey() {
        return key;
    }
}
