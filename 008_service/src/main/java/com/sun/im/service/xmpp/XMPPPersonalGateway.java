/*
 * Represents a gateway service by its address, which has no user part, as a personal store entry
 * kept as a roster item without groups. register goes through the session's registration and, on
 * success, stores the roster item and asks for the gateway's presence; unregister sends a remove
 * request and reports the outcome to the listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.RegistrationListener;

import java.util.ArrayList;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;

/**
 * A gateway (XEP-0100): a service of the server, registered with through XEP-0077. A registered
 * gateway is a roster item without a user part.
 */
public class XMPPPersonalGateway extends XMPPPersonalStoreEntry implements PersonalGateway {

    XMPPPersonalGateway(XMPPPersonalStoreService store, String jid, String displayName) {
        super(store, "gateway", jid, displayName);
    }

    /** Registers with the gateway and subscribes to its presence. */
    public void register(RegistrationListener listener) throws CollaborationException {
        // When register returns false, nothing is stored and no presence is asked for.
        if (_store.getSession().register(_id, listener, _id)) {
            store();
            _store.getSession().getPresenceService().subscribe(_id);
        }
    }

    public void unregister(RegistrationListener listener) throws CollaborationException {
        XMPPSession s = _store.getSession();
        InfoQuery iq = s.createIQ(InfoQuery.SET, _id, "query", XMPPSession.REGISTER_NS);
        s.addElement(iq.getExtension(XMPPSession.REGISTER_NS), "remove", null);
        Packet r = s.sendAndWait(iq);
        // An error reply goes to the listener with its condition instead of being thrown.
        if (r.getType() == InfoQuery.ERROR) {
            listener.registrationFailed(_id, XMPPSession.getErrorCondition(r));
        } else {
            listener.registered(_id);
        }
    }

    protected void store() throws CollaborationException {
        // An empty group list keeps the gateway out of every folder, including the blank one.
        _store.getRoster().set(_id, _displayName, new ArrayList());
    }

    protected void unstore() throws CollaborationException {
        _store.getRoster().remove(_id);
    }
}
