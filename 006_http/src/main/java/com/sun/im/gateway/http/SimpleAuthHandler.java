/*
 * Runs an iq:auth login for one HTTP binding session; setSession must come before any other call.
 * handleRequest forwards the body through processInputRequest and always returns false.
 * handleResponse copies each server reply to the client and reports when a noted auth set has
 * finished.
 */
package com.sun.im.gateway.http;

import java.security.AccessControlException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.w3c.dom.Element;

/**
 * jabber:iq:auth login: the client's iq:auth requests go to the server with their ids noted,
 * and the result of a noted set ends the login (an error result fails it).
 */
public class SimpleAuthHandler implements AuthHandler {

    private HTTPBindSession session;

    public SimpleAuthHandler() {
    }

    public void setSession(HTTPBindSession session) {
        this.session = session;
    }

    public boolean handleRequest(Element body, ContentHandler ch, ErrorHandler eh)
            throws AccessControlException, RequestProcessException {
        // A false return becomes an exception so the caller stops processing this request.
        if (!session.processInputRequest(body, eh, true, true))
            throw new RequestProcessException("auth request not sent");
        return false;
    }

    public boolean handleResponse(ServerResponse response, ContentHandler ch, ErrorHandler eh)
            throws AccessControlException {
        ch.appendContent(response.getBareString());
        Packet packet = response.getPayload();
        String id = packet.getID();
        // Only iqs whose id the session noted decide the login; any other packet reaches the
        // client and returns false.
        if ((packet instanceof InfoQuery) && (null != id) && session.isAuthIQId(id)) {
            // The id is removed first, so a repeated reply with the same id is not judged twice.
            session.removeAuthIQId(id);
            if (InfoQuery.ERROR == packet.getType()) {
                eh.setId(401);
                eh.setCondition("not-authorized");
                throw new AccessControlException("iq:auth failed for " + session.getSid());
            }
            // A result ends the login with true; any other type returns false.
            return InfoQuery.RESULT == packet.getType();
        }
        return false;
    }
}
