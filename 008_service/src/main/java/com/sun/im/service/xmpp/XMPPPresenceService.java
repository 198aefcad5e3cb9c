package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PresenceTuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/**
 * Presence over RFC 6121 presence stanzas. Statuses map to show values: OPEN none, CHAT chat,
 * AWAY away, BUSY dnd, IDLE xa; CLOSED is type unavailable. The last presence of each resource
 * heard is kept for fetchPresence.
 */
public class XMPPPresenceService implements PresenceService {

    private XMPPSession _session;
    private PresenceServiceListener _listener;
    private List _infoListeners = new ArrayList();
    /**
     * Keyed by bare address; each value maps a full address to its last tuple, kept in arrival
     * order.
     */
    private Map _presences = new HashMap();
    /** The last presence published to all. */
    private Presence _published;
    /** The client's status of its own resource while the active privacy list hides it. */
    static final String INVISIBLE = "Invisible";
    /** Whether the active privacy list lets the user's presence out to nobody. */
    boolean _invisible;

    XMPPPresenceService(XMPPSession session) {
        _session = session;
    }

    public void initialize(PresenceServiceListener listener) throws CollaborationException {
        _listener = listener;
    }

    public void addPresenceInfoListener(PresenceInfoListener listener) {
        synchronized (_infoListeners) {
            _infoListeners.add(listener);
        }
    }

    /** The status literal of a presence type and show value. */
    static String toStatus(String type, String show) {
        if ("unavailable".equals(type) || "unsubscribed".equals(type)) {
            // unsubscribed: the contact denied or took back the user's subscription
            return CLOSED;
        } else if ("chat".equals(show)) {
            return CHAT;
        } else if ("away".equals(show)) {
            return AWAY;
        } else if ("dnd".equals(show)) {
            return BUSY;
        } else if ("xa".equals(show)) {
            return IDLE;
        }
        return OPEN;
    }

    /** The show value of a status literal; null for OPEN and any other. */
    static String toShow(String status) {
        if (CHAT.equals(status)) {
            return "chat";
        } else if (AWAY.equals(status)) {
            return "away";
        } else if (BUSY.equals(status)) {
            return "dnd";
        } else if (IDLE.equals(status)) {
            return "xa";
        }
        return null;
    }

    public void publish(Presence p) throws CollaborationException {
        publish(p, null);
    }

    public void publish(Presence p, String destination) throws CollaborationException {
        org.jabberstudio.jso.Presence pr =
                (org.jabberstudio.jso.Presence) _session.createPacket("presence");
        if (destination != null) {
            pr.setTo(new JID(destination));
        } else {
            // Only a presence sent to everyone is remembered, so a directed presence never changes
            // what republish sends again.
            _published = p;
        }
        // Only the first tuple is sent. With no tuples, a bare available presence goes out.
        Iterator i = p.getTuples().iterator();
        if (i.hasNext()) {
            PresenceTuple t = (PresenceTuple) i.next();
            if (CLOSED.equals(t.getStatus())) {
                pr.setType(org.jabberstudio.jso.Presence.UNAVAILABLE);
            } else {
                pr.setShow(toShow(t.getStatus()));
                // The float priority is cut to an int, so 1.9 is sent as 1.
                pr.setPriority((int) t.getPriority());
            }
            if (t.getNote() != null) {
                pr.setStatus(t.getNote());
            }
        }
        _session.send(pr);
    }

    public void subscribe(String uid) throws CollaborationException {
        send(uid, "subscribe");
    }

    public void unsubscribe(String uid) throws CollaborationException {
        send(uid, "unsubscribe");
    }

    public void unsubscribe(String[] uids) throws CollaborationException {
        for (int i = 0; i < uids.length; i++) {
            unsubscribe(uids[i]);
        }
    }

    public void authorize(String uid) throws CollaborationException {
        // The request marked as asking in handlePresence is now answered, so the mark is cleared
        // before the reply.
        _session._roster.setAsking(uid, false);
        send(uid, "subscribed");
    }

    public void cancel(String uid) throws CollaborationException {
        _session._roster.setAsking(uid, false);
        send(uid, "unsubscribed");
    }

    /**
     * Around a change of the active privacy list, which the server tells the contacts nothing
     * of: before it (offline) unavailable to each contact that sees the user's presence, after
     * it the last presence again, which the new list lets through to whom it allows.
     */
    void republish(boolean offline) throws CollaborationException {
        // With nothing published yet there is nothing to withdraw or send again.
        if (_published == null) {
            return;
        } else if (!offline) {
            publish(_published);
            return;
        }
        for (Iterator i = _session._roster.getItems().iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement) i.next();
            String s = item.getAttributeValue("subscription");
            // "from" and "both" are the contacts that receive the user's presence.
            if ("from".equals(s) || "both".equals(s)) {
                send(item.getAttributeValue("jid"), "unavailable");
            }
        }
    }

    private void send(String uid, String type) throws CollaborationException {
        org.jabberstudio.jso.Presence pr =
                (org.jabberstudio.jso.Presence) _session.createPacket("presence");
        // Subscription stanzas go to the bare address, never to a resource.
        pr.setTo(new JID(XMPPSession.bare(uid)));
        pr.setAttributeValue("type", type);
        _session.send(pr);
    }

    /**
     * The presence of each available resource, highest priority first; CLOSED for a user heard
     * to be offline or a contact not heard of (PENDING while the user's request is pending).
     */
    public Presence[] fetchPresence(String[] uids) throws CollaborationException {
        Presence[] r = new Presence[uids.length];
        for (int i = 0; i < uids.length; i++) {
            String uid = XMPPSession.bare(uids[i]);
            List tuples = new ArrayList();
            Map m;
            synchronized (_presences) {
                m = (Map) _presences.get(uid);
                if (m != null) {
                    tuples.addAll(m.values());
                }
            }
            // No available resource: one placeholder tuple. A uid whose map exists but is empty
            // (all resources went offline) gets CLOSED.
            if (tuples.isEmpty()) {
                StreamElement item = _session._roster.getItem(uid);
                // Neither heard of nor on the roster, so this slot of the result stays null.
                if (m == null && item == null) {
                    continue;
                }
                PresenceTuple t = new PresenceTuple(uid);
                t.setStatus((item != null && "subscribe".equals(item.getAttributeValue("ask")))
                        ? PENDING : CLOSED);
                tuples.add(t);
            }
            // Collections.sort is stable, so tuples of equal priority keep their arrival order.
            Collections.sort(tuples, new Comparator() {
                public int compare(Object a, Object b) {
                    return Float.compare(((PresenceTuple) b).getPriority(),
                            ((PresenceTuple) a).getPriority());
                }
            });
            r[i] = new Presence(uid);
            for (Iterator j = tuples.iterator(); j.hasNext(); ) {
                r[i].addTuple((PresenceTuple) j.next());
            }
        }
        return r;
    }

    void handlePresence(org.jabberstudio.jso.Presence p) {
        // A stanza without a sender cannot be filed under a uid and is ignored.
        if (p.getFrom() == null) {
            return;
        }
        String from = p.getFrom().toString();
        String uid = XMPPSession.bare(from);
        String type = p.getAttributeValue("type");
        // Requests are not stored as presence. The listener gets one PENDING tuple for the
        // requesting resource.
        if ("subscribe".equals(type)) {
            _session._roster.setAsking(uid, true);
            if (_listener != null) {
                PresenceTuple t = new PresenceTuple(from);
                t.setStatus(PENDING);
                Presence pr = new Presence(uid);
                pr.addTuple(t);
                _listener.onSubscribeRequest(pr);
            }
            return;
        }
        Object[] l;
        synchronized (_infoListeners) {
            // The copy lets callbacks run outside the lock, and a listener may add another
            // listener without deadlock.
            l = _infoListeners.toArray();
        }
        if ("error".equals(type)) {
            for (int i = 0; i < l.length; i++) {
                ((PresenceInfoListener) l[i]).onError(from, XMPPSession.getErrorCondition(p));
            }
            return;
        }
        // Only available (no type), unavailable and unsubscribed change the stored presence. Other
        // types such as subscribed or probe are dropped.
        if (type != null && !"unavailable".equals(type) && !"unsubscribed".equals(type)) {
            return;
        }
        PresenceTuple t = new PresenceTuple(from);
        t.setStatus(toStatus(type, p.getShow()));
        // The identity test holds because toStatus returns the CLOSED constant itself. Only the
        // user's own resource, with its exact full address, is shown as INVISIBLE.
        if (_invisible && t.getStatus() != CLOSED && p.getFrom().equals(_session.getJID())) {
            t.setStatus(INVISIBLE);
        }
        t.addNote(p.getStatus());
        t.setPriority(p.getPriority());
        synchronized (_presences) {
            Map m = (Map) _presences.get(uid);
            if (m == null) {
                m = new LinkedHashMap();
                _presences.put(uid, m);
            }
            if (t.getStatus() == CLOSED) {
                // The uid's map stays even when emptied, so fetchPresence reports CLOSED for it
                // rather than null.
                m.remove(from);
            } else {
                m.put(from, t);
            }
        }
        Presence pr = new Presence(uid);
        pr.addTuple(t);
        // Listeners get only the changed resource, a CLOSED one included.
        String xml = PresenceHelper.toXML(pr);
        for (int i = 0; i < l.length; i++) {
            ((PresenceInfoListener) l[i]).onPresenceInfo(xml);
        }
    }
}
