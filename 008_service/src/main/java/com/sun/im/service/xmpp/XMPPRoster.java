package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * The user's roster (RFC 6121) as the server last told it: the item element of each contact,
 * kept up to date by roster pushes, and the users asking to watch the user's presence. The
 * server pushes a change before it answers the roster set, and pushes are applied on the
 * stream's reader thread, so a change is here when set or remove returns.
 */
class XMPPRoster {

    static final String NAMESPACE = "jabber:iq:roster";

    private XMPPSession _session;
    /**
     * Keyed by bare JID, so two items with the same bare JID keep one entry. A later put replaces
     * the element but keeps the first entry's place in the iteration order.
     */
    private Map _items = new LinkedHashMap();
    private Set _asking = new HashSet();

    XMPPRoster(XMPPSession session) {
        _session = session;
    }

    /**
     * Run once at login, before pushes are expected. The result query goes through the same path
     * as a push.
     */
    void load() throws CollaborationException {
        Packet r = _session.request(
                _session.createIQ(InfoQuery.GET, null, "query", NAMESPACE));
        update(r.getExtension(NAMESPACE));
    }

    /**
     * Per RFC 6121 only a set from the user's own account, or with no from, counts as a push. Any
     * other roster set falls through to the normal dispatch, where an iq set no handler takes is
     * answered service-unavailable.
     */
    boolean isPush(Packet p) {
        return p instanceof InfoQuery && p.getType() == InfoQuery.SET
                && p.getExtension(NAMESPACE) != null
                && (p.getFrom() == null || _session.getJID() != null
                    && XMPPSession.bare(p.getFrom().toString()).equals(
                        XMPPSession.bare(_session.getJID().toString())));
    }

    void push(Packet p) {
        // Applied before the answer is sent, so the change is visible by the time the server sees
        // the result.
        update(p.getExtension(NAMESPACE));
        _session.sendAnswer(p, null);
    }

    private synchronized void update(StreamElement query) {
        for (Iterator i = query.listElements("item").iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement) i.next();
            String jid = XMPPSession.bare(item.getAttributeValue("jid"));
            // An item with subscription "remove" drops the entry. If one query names the same JID
            // twice, the later item wins.
            if ("remove".equals(item.getAttributeValue("subscription"))) {
                _items.remove(jid);
            } else {
                _items.put(jid, item);
            }
        }
    }

    synchronized StreamElement getItem(String jid) {
        return (StreamElement) _items.get(XMPPSession.bare(jid));
    }

    synchronized List getItems() {
        return new ArrayList(_items.values());
    }

    /** The group names of an item. */
    static List getGroups(StreamElement item) {
        List l = new ArrayList();
        for (Iterator i = item.listElements("group").iterator(); i.hasNext(); ) {
            l.add(((StreamElement) i.next()).getText());
        }
        return l;
    }

    /**
     * Adds or changes the item; groups holds the group names ("" is none).
     */
    void set(String jid, String name, Collection groups) throws CollaborationException {
        InfoQuery iq = _session.createIQ(InfoQuery.SET, null, "query", NAMESPACE);
        StreamElement item = _session.addElement(iq.getExtension(NAMESPACE), "item", null);
        item.setAttributeValue("jid", jid);
        item.setAttributeValue("name", name);
        for (Iterator i = groups.iterator(); i.hasNext(); ) {
            String g = (String) i.next();
            // Empty names are skipped, so [""] gives an item with no group.
            if (g.length() > 0) {
                _session.addElement(item, "group", g);
            }
        }
        // The local map is not changed here. The server's push, applied on the reader thread
        // before this answer arrives, updates it.
        _session.request(iq);
    }

    /** Removes the item, and with it the subscriptions both ways. */
    void remove(String jid) throws CollaborationException {
        InfoQuery iq = _session.createIQ(InfoQuery.SET, null, "query", NAMESPACE);
        StreamElement item = _session.addElement(iq.getExtension(NAMESPACE), "item", null);
        item.setAttributeValue("jid", jid);
        item.setAttributeValue("subscription", "remove");
        _session.request(iq);
    }

    synchronized void setAsking(String jid, boolean asking) {
        if (asking) {
            _asking.add(XMPPSession.bare(jid));
        } else {
            _asking.remove(XMPPSession.bare(jid));
        }
    }

    synchronized boolean isAsking(String jid) {
        return _asking.contains(XMPPSession.bare(jid));
    }
}
