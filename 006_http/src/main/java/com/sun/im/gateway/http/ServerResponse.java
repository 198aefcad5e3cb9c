package com.sun.im.gateway.http;

import org.jabberstudio.jso.Packet;

/**
 * A packet from the server queued for a session, with what the session manager learnt
 * about it (auth done, the JID it was bound to, gatewayed stream error).
 */
public class ServerResponse {

    private String header;
    private String footer;
    private Packet payload;
    private boolean authDone = false;
    private String authId = null;
    /**
     * All three flags start unset and are set after construction by whoever builds the response.
     */
    private boolean streamError = false;

    /**
     * header and footer may be null; SaslAuthHandler queues its features with both null.
     */
    public ServerResponse(String header, String footer, Packet payload) {
        this.header = header;
        this.footer = footer;
        this.payload = payload;
    }

    public Packet getPayload() {
        return payload;
    }

    // the payload XML, to go inside a <body/>
    public String getBareString() {
        // A null header or footer is left out, so with both null the result is just the payload's
        // string form.
        StringBuffer sb = new StringBuffer();
        if (null != header)
            sb.append(header);
        sb.append(payload);
        if (null != footer)
            sb.append(footer);
        return sb.toString();
    }

    public void setAuthDone(boolean authDone) {
        this.authDone = authDone;
    }

    public boolean isAuthDone() {
        return authDone;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getAuthId() {
        return authId;
    }

    public void setStreamError(boolean streamError) {
        this.streamError = streamError;
    }

    public boolean isStreamError() {
        return streamError;
    }
}
