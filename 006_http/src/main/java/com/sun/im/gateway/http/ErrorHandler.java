package com.sun.im.gateway.http;

/**
 * Sends an error or terminate response to the client for one request.
 */
public interface ErrorHandler {

    /**
     * The auth handlers set 401 here together with the condition not-authorized.
     */
    void setId(int id);

    void setCondition(String condition);

    void setRemoteError(String remoteError);

    void setMessageServerOnTermination(boolean messageServer);

    void setNoContent(boolean noContent);

    void setSession(HTTPBindSession session);

    void setRid(long rid);

    void setKey(String key);

    void setSid(String sid);

    /**
     * Removes the session (if a sid is set) and sends the terminate response.
     */
    void terminateConnection();
}
