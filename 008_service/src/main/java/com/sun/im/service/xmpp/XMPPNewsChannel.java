/*
 * Presents a pubsub node of the news service as a channel: each operation builds a pubsub or
 * pubsub#owner request through the service and sends it synchronously over the session. The
 * service routes node events to handleItems while this channel is registered with it. The first
 * listener also fetches the node's current items, which are handed to handleItems on the session's
 * event thread so they arrive like live events. Title, default privilege and properties are kept
 * locally until save sends them together as one node_config form. The default privilege is read
 * from the node configuration, or from its public meta-data when that is refused, and then cached.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.ServiceUnavailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamAttribute;
import org.jabberstudio.jso.StreamElement;

/**
 * A pubsub node. A message is an item whose id is the message id and whose payload is the
 * message as XMPPMessage writes it, from the publisher; publishing an id again replaces the
 * item (onMessageModified), retracting it removes it (onMessageRemoved).
 * <p>
 * Privileges are affiliations: 16 owner, 4 publisher, 2 member, 1 outcast. The default
 * privilege is the node's models: 1 whitelist access, 2 open access where publishers publish,
 * 4 open access and open publishing.
 */
public class XMPPNewsChannel implements NewsChannel {

    static final String NODE_CONFIG = "http://jabber.org/protocol/pubsub#node_config";

    static final String ACCESS_MODEL = "pubsub#access_model";
    static final String PUBLISH_MODEL = "pubsub#publish_model";

    private XMPPNewsService _service;
    private XMPPSession _session;
    private String _node;
    private String _name;
    private int _default = 0;
    private Map _properties = new LinkedHashMap();
    private ConferenceListener _listener;
    /** The ids of the items heard of. */
    private Set _items = new HashSet();

    XMPPNewsChannel(XMPPNewsService service, String node, String title) {
        _service = service;
        _session = service._session;
        _node = node;
        _name = title;
    }

    // ---- rules

    static int toPrivilege(String affiliation) {
        if ("owner".equals(affiliation)) {
            return 16;
        } else if ("publisher".equals(affiliation) || "publish-only".equals(affiliation)) {
            return 4;
        } else if ("member".equals(affiliation)) {
            return 2;
        } else if ("outcast".equals(affiliation)) {
            return 1;
        }
        return 0;
    }

    static String toAffiliation(int privilege) {
        // Thresholds round down between levels: 8 gives publisher, 3 gives member, and 0 gives
        // outcast.
        return (privilege >= 16) ? "owner" : (privilege >= 4) ? "publisher"
                : (privilege >= 2) ? "member" : "outcast";
    }

    /**
     * Example: privilege 1 gives whitelist/publishers, 2 gives open/publishers, and 4 or more
     * gives open/open.
     */
    static Map defaults(int privilege) {
        Map m = new LinkedHashMap();
        m.put(ACCESS_MODEL, (privilege <= 1) ? "whitelist" : "open");
        m.put(PUBLISH_MODEL, (privilege >= 4) ? "open" : "publishers");
        return m;
    }

    static int toDefaultPrivilege(Map config) {
        // Inverse of defaults: any access model other than open, including a missing one, counts
        // as 1.
        if (!"open".equals(config.get(ACCESS_MODEL))) {
            return 1;
        }
        return "open".equals(config.get(PUBLISH_MODEL)) ? 4 : 2;
    }

    // ---- listening

    public void subscribe(NewsChannelListener listener) throws CollaborationException {
        InfoQuery iq = _service.createRequest(InfoQuery.SET, XMPPNewsService.PUBSUB_NS,
                "subscribe", _node);
        // The bare JID subscribes the user rather than one resource, matching the bare JID that
        // leave unsubscribes.
        iq.getExtension(XMPPNewsService.PUBSUB_NS).getFirstElement("subscribe")
                .setAttributeValue("jid", XMPPSession.bare(_session.getJID().toString()));
        _session.request(iq);
        // Runs only after the subscribe request succeeded; if it throws, no listener is set.
        listen(listener);
    }

    /** A first listener also gets the messages already in the channel. */
    public void setListener(NewsChannelListener listener) throws CollaborationException {
        listen(listener);
    }

    public void join(ConferenceListener listener) throws CollaborationException {
        listen(listener);
    }

    private void listen(ConferenceListener listener) throws CollaborationException {
        // Only a channel that had no listener fetches the existing items; replacing the listener
        // does not deliver them again.
        boolean first = (_listener == null);
        _listener = listener;
        _service.listen(this, true);
        if (!first) {
            return;
        }
        // Items are fetched synchronously, but delivery is deferred to the event thread so the
        // listener sees them in the same way and on the same thread as live events.
        final StreamElement items = _session.request(_service.createRequest(InfoQuery.GET,
                XMPPNewsService.PUBSUB_NS, "items", _node))
                .getExtension(XMPPNewsService.PUBSUB_NS).getFirstElement("items");
        _session.invokeLater(new Runnable() {
            public void run() {
                handleItems(items);
            }
        });
    }

    /** Unsubscribes. */
    public void leave() {
        // The listener is cleared first, so events arriving during the unsubscribe are dropped; an
        // unsubscribe failure is only logged.
        _listener = null;
        _service.listen(this, false);
        try {
            InfoQuery iq = _service.createRequest(InfoQuery.SET, XMPPNewsService.PUBSUB_NS,
                    "unsubscribe", _node);
            iq.getExtension(XMPPNewsService.PUBSUB_NS).getFirstElement("unsubscribe")
                    .setAttributeValue("jid", XMPPSession.bare(_session.getJID().toString()));
            _session.request(iq);
        } catch (CollaborationException e) {
            XMPPSessionProvider.debug(_node + ": " + e.getMessage());
        }
    }

    /** Items published and retracted (event thread). */
    void handleItems(StreamElement items) {
        // Read once; with no listener the loop does not run, so _items is not updated either.
        ConferenceListener l = _listener;
        for (Iterator i = items.listElements().iterator(); l != null && i.hasNext(); ) {
            StreamElement e = (StreamElement) i.next();
            String id = e.getAttributeValue("id");
            // Removing the id makes a later publish of the same id count as new.
            if ("retract".equals(e.getLocalName())) {
                _items.remove(id);
                if (l instanceof NewsChannelListener) {
                    ((NewsChannelListener) l).onMessageRemoved(id);
                }
            } else if ("item".equals(e.getLocalName()) && e.getFirstElement() != null) {
                XMPPMessage m = toMessage(e.getFirstElement(), id);
                // Example: the first item with id m1 gives onMessageAdded and a second m1 gives
                // onMessageModified; a listener that is only a ConferenceListener gets
                // onMessageAdded both times.
                if (!_items.add(id) && l instanceof NewsChannelListener) {
                    ((NewsChannelListener) l).onMessageModified(id, m);
                } else {
                    l.onMessageAdded(m);
                }
            }
        }
    }

    /**
     * Rebuilds a message packet from the item payload by copying its attributes and children, then
     * takes the item id, so the message id always equals the item id.
     */
    private XMPPMessage toMessage(StreamElement payload, String id) {
        org.jabberstudio.jso.Message p =
                (org.jabberstudio.jso.Message) _session.createPacket("message");
        for (Iterator i = payload.getAttributes().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry a = (Map.Entry) i.next();
            p.setAttributeValue((NSI) a.getKey(), ((StreamAttribute) a.getValue()).getValue());
        }
        for (Iterator i = payload.listElements().iterator(); i.hasNext(); ) {
            p.add(((StreamElement) i.next()).copy(p));
        }
        p.setID(id);
        return new XMPPMessage(_session, p);
    }

    // ---- messages

    public Message createMessage() throws CollaborationException {
        Message m = new XMPPMessage(_session);
        m.addRecipient(_node);
        return m;
    }

    /** Publishes the message; one of the same id is replaced. */
    public void addMessage(Message message) throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        // To and type are stripped so the payload describes only the content; from is set so
        // readers see the publisher as originator.
        Packet payload = m.toPacket(_node, "headline", false);
        payload.setTo(null);
        payload.setAttributeValue("type", null);
        payload.setFrom(_session.getJID());
        InfoQuery iq = _service.createRequest(InfoQuery.SET, XMPPNewsService.PUBSUB_NS,
                "publish", _node);
        StreamElement item = _session.addElement(iq.getExtension(XMPPNewsService.PUBSUB_NS)
                .getFirstElement("publish"), "item", null);
        // The item id is the message id, so publishing the same message again replaces the item.
        item.setAttributeValue("id", m.getMessageId());
        item.add(payload);
        _session.request(iq);
    }

    public void removeMessage(String messageId) throws CollaborationException {
        InfoQuery iq = _service.createRequest(InfoQuery.SET, XMPPNewsService.PUBSUB_NS,
                "retract", _node);
        StreamElement r = iq.getExtension(XMPPNewsService.PUBSUB_NS).getFirstElement("retract");
        // Asks the service to notify subscribers, so their listeners get onMessageRemoved.
        r.setAttributeValue("notify", "true");
        _session.addElement(r, "item", null).setAttributeValue("id", messageId);
        _session.request(iq);
    }

    public void addModeratedMessage(Message message, int status, String reason)
            throws CollaborationException {
        throw new ServiceUnavailableException("No moderation in news channels");
    }

    public void moderate(boolean on) throws CollaborationException {
        throw new ServiceUnavailableException("No moderation in news channels");
    }

    public void invite(int access, String[] uids, Message message,
                       InviteMessageStatusListener listener) throws CollaborationException {
        throw new ServiceUnavailableException("No invitations to news channels");
    }

    public void setTyping(boolean on) throws CollaborationException {
        throw new ServiceUnavailableException("No typing in news channels");
    }

    // ---- the channel

    public String getDestination() {
        return _node;
    }

    public String getDisplayName() {
        // An empty or null title falls back to the node name.
        return (_name != null && _name.length() > 0) ? _name : _node;
    }

    public void setDisplayName(String name) {
        _name = name;
    }

    public boolean isPublic() {
        try {
            // A default privilege above 1 means open access; when neither form can be read, the
            // channel counts as public.
            return getDefaultPrivilege() > 1;
        } catch (CollaborationException e) {
            return true;
        }
    }

    /** Deletes the node. */
    public void close() throws CollaborationException {
        // Stops listening before the delete, so the node's own deletion events are not routed
        // here.
        _service.listen(this, false);
        _session.request(_service.createRequest(InfoQuery.SET, XMPPNewsService.OWNER_NS,
                "delete", _node));
    }

    /** Stores title, default privilege and properties. */
    public void save() throws CollaborationException {
        // Properties go first, then the title, then the model fields, which override properties of
        // the same names. Example: a default privilege of 2 adds access open and publish
        // publishers; a default of 0 (never read or set) sends no models.
        Map values = new LinkedHashMap(_properties);
        values.put("pubsub#title", _name);
        if (_default != 0) {
            values.putAll(defaults(_default));
        }
        InfoQuery iq = _service.createRequest(InfoQuery.SET, XMPPNewsService.OWNER_NS,
                "configure", _node);
        iq.getExtension(XMPPNewsService.OWNER_NS).getFirstElement("configure").add(
                XMPPConference.submitForm(_session, NODE_CONFIG, values));
        _session.request(iq);
        // Cleared only after the request succeeds, so a failed save keeps the unsaved properties.
        _properties.clear();
    }

    /**
     * The owner configuration form; the request fails for users who are not owners.
     */
    private Map config() throws CollaborationException {
        Packet r = _session.request(_service.createRequest(InfoQuery.GET,
                XMPPNewsService.OWNER_NS, "configure", _node));
        return XMPPConference.readForm(r.getExtension(XMPPNewsService.OWNER_NS)
                .getFirstElement("configure").getExtension(XMPPConference.DATA_NS));
    }

    /** The node's meta-data form, which anyone may read. */
    private Map metaData() throws CollaborationException {
        // Sent to the service JID with the node attribute, since the meta-data belongs to the
        // node.
        InfoQuery iq = _session.createIQ(InfoQuery.GET, _service.getService(), "query",
                XMPPSession.DISCO_INFO_NS);
        iq.getExtension(XMPPSession.DISCO_INFO_NS).setAttributeValue("node", _node);
        return XMPPConference.readForm(_session.request(iq)
                .getExtension(XMPPSession.DISCO_INFO_NS).getExtension(XMPPConference.DATA_NS));
    }

    /** The subscribers (owners only). */
    public Collection getParticipants() throws CollaborationException {
        Packet r = _session.request(_service.createRequest(InfoQuery.GET,
                XMPPNewsService.OWNER_NS, "subscriptions", _node));
        List l = new ArrayList();
        for (Iterator i = r.getExtension(XMPPNewsService.OWNER_NS)
                .getFirstElement("subscriptions").listElements("subscription").iterator();
                i.hasNext(); ) {
            // JIDs are bared and duplicates dropped, so several resources of one user give one
            // entry.
            String jid = XMPPSession.bare(((StreamElement) i.next()).getAttributeValue("jid"));
            if (!l.contains(jid)) {
                l.add(jid);
            }
        }
        return l;
    }

    public int getPrivilege() throws CollaborationException {
        // Example: a user without an affiliation on an open node where only publishers publish
        // gets 2.
        int p = toPrivilege((String) _service.affiliations().get(_node));
        return (p > 0) ? p : getDefaultPrivilege();
    }

    public boolean hasPrivilege(int privilege) throws CollaborationException {
        return getPrivilege() >= privilege;
    }

    public int getDefaultPrivilege() throws CollaborationException {
        // Cached after the first read; setDefaultPrivilege overwrites the cache, and save then
        // sends the models.
        if (_default == 0) {
            Map config;
            try {
                config = config();
            } catch (CollaborationException e) {
                config = metaData();
            }
            _default = toDefaultPrivilege(config);
        }
        return _default;
    }

    /** Stored by save(). */
    public void setDefaultPrivilege(int privilege) throws CollaborationException {
        _default = privilege;
    }

    public Map listPrivileges() throws CollaborationException {
        Packet r = _session.request(_service.createRequest(InfoQuery.GET,
                XMPPNewsService.OWNER_NS, "affiliations", _node));
        Map m = new HashMap();
        for (Iterator i = r.getExtension(XMPPNewsService.OWNER_NS)
                .getFirstElement("affiliations").listElements("affiliation").iterator();
                i.hasNext(); ) {
            StreamElement a = (StreamElement) i.next();
            int p = toPrivilege(a.getAttributeValue("affiliation"));
            if (p > 0) {
                // Keys are bare JIDs and values Integers; affiliations that map to 0 are left out.
                m.put(XMPPSession.bare(a.getAttributeValue("jid")), new Integer(p));
            }
        }
        return m;
    }

    /** Gives each user of the map his privilege; users left out of it lose theirs. */
    public void setPrivileges(Map privileges) throws CollaborationException {
        // Example: current {a:4, b:2} and new {a:4, c:16} send b none and c owner and leave a
        // alone; values must be Integers, as they are compared with equals and cast.
        Map current = listPrivileges();
        InfoQuery iq = _service.createRequest(InfoQuery.SET, XMPPNewsService.OWNER_NS,
                "affiliations", _node);
        StreamElement a = iq.getExtension(XMPPNewsService.OWNER_NS)
                .getFirstElement("affiliations");
        for (Iterator i = current.keySet().iterator(); i.hasNext(); ) {
            String uid = (String) i.next();
            if (!privileges.containsKey(uid)) {
                addAffiliation(a, uid, "none");
            }
        }
        for (Iterator i = privileges.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            if (!e.getValue().equals(current.get(e.getKey()))) {
                addAffiliation(a, (String) e.getKey(),
                        toAffiliation(((Integer) e.getValue()).intValue()));
            }
        }
        // No request is sent when nothing changes.
        if (!a.listElements().isEmpty()) {
            _session.request(iq);
        }
    }

    private void addAffiliation(StreamElement a, String uid, String affiliation) {
        StreamElement e = _session.addElement(a, "affiliation", null);
        e.setAttributeValue("jid", XMPPSession.bare(uid));
        e.setAttributeValue("affiliation", affiliation);
    }

    /** A node configuration field ("pubsub#max_items", ...); null when unknown. */
    public String getProperty(String name) {
        // An unsaved local value wins; otherwise the value comes from the node configuration, and
        // it is null when that cannot be read.
        if (_properties.containsKey(name)) {
            return (String) _properties.get(name);
        }
        try {
            return (String) config().get(name);
        } catch (CollaborationException e) {
            return null;
        }
    }

    /** Stored by save(). */
    public void setProperty(String name, String value) throws CollaborationException {
        _properties.put(name, value);
    }

    public String toString() {
        return getDisplayName();
    }
}
