package com.sun.im.gateway.http;

import java.security.AccessControlException;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.w3c.dom.Element;

/**
 * SASL login (XEP-0206): the client's SASL elements go to the server and its challenges,
 * success or failure come back. After success the client restarts the stream with an empty
 * body and is offered resource binding; the bind result ends the login.
 */
public class SaslAuthHandler implements AuthHandler {

    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

    private HTTPBindSession session;
    /**
     * Set on SASL success; from then on an empty body is taken as the client's stream restart.
     */
    private boolean saslDone = false;

    public SaslAuthHandler() {
    }

    public void setSession(HTTPBindSession session) {
        this.session = session;
    }

    public boolean handleRequest(Element body, ContentHandler ch, ErrorHandler eh)
            throws AccessControlException, RequestProcessException {
        // An empty body before success is not a restart and goes to the server like any other
        // request.
        if (saslDone && (0 == body.getChildNodes().getLength())) {
            // stream restart: offer bind and session
            StreamDataFactory sdf = session.getComponentSession().getDataFactory();
            Packet features = sdf.createPacketNode(new NSI("features", StreamElement.STREAMS_NS));
            features.add(sdf.createElementNode(new NSI("bind", "urn:ietf:params:xml:ns:xmpp-bind")));
            features.add(sdf.createElementNode(new NSI("session", "urn:ietf:params:xml:ns:xmpp-session")));
            // The features go to the client through the session's own queue and never reach the
            // server.
            session.enqueue(new ServerResponse(null, null, features), 1);
            return false;
        }
        if (!session.processInputRequest(body, eh, true, false))
            throw new RequestProcessException("SASL request not sent");
        return false;
    }

    public boolean handleResponse(ServerResponse response, ContentHandler ch, ErrorHandler eh)
            throws AccessControlException {
        // Every server reply is passed on to the client, a SASL failure included, before any
        // exception.
        ch.appendContent(response.getBareString());
        NSI nsi = response.getPayload().getNSI();
        if (SASL_NS.equals(nsi.getNamespaceURI())) {
            if ("success".equals(nsi.getLocalName())) {
                saslDone = true;
            } else if ("failure".equals(nsi.getLocalName())) {
                // The 401 and not-authorized are set on eh before throwing, so the client's
                // terminate response carries them.
                eh.setId(401);
                eh.setCondition("not-authorized");
                throw new AccessControlException("SASL failed for " + session.getSid());
            }
        }
        // SASL success alone does not end the login; only a response the session marked auth done,
        // the bind result, does.
        return response.isAuthDone();
    }
}
