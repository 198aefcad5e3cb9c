package com.sun.im.gateway.http;

import java.util.EventListener;

public interface ComponentListener extends EventListener {
    /**
     * State codes passed to sessionStateChanged. Listeners receive both the previous and the new
     * state, together with the session id.
     */
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;
    
    /**
     * Called on state change
     *
     * @param state the current state of the session
     * @param newState the new state of the session
     * @param sessionId the session id
     */
    public abstract void sessionStateChanged(int state, int newState, String sessionId);
}
