/*
 * Maps news channels onto the nodes of the session's publish-subscribe service. Requests are info
 * queries built by createRequest and sent through the session, and the node list comes from a
 * discovery items query to that service. Only channels that called listen with on true are kept in
 * _channels, keyed by destination, so handlePacket can route an items event to its channel, and
 * getChannel hands out that listening instance or a new one. When the session already has a news
 * service in _news, the constructor takes that service's map instead of registering a handler, so
 * both route through one table. getService throws when no pubsub service is found, so every
 * request method fails the same way then.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NewsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * News channels as the nodes of the server's publish-subscribe service (XEP-0060); a channel's
 * destination is its node. Item notifications go to the channel that has a listener; the
 * services of news sessions share those of the session's service.
 */
public class XMPPNewsService implements NewsService, XMPPPacketHandler {

    /**
     * Base pubsub namespace: the create, subscriptions and affiliations requests all go inside a
     * pubsub element of this namespace.
     */
    static final String PUBSUB_NS = "http://jabber.org/protocol/pubsub";
    static final String OWNER_NS = PUBSUB_NS + "#owner";
    /**
     * Namespace of the event element that item notifications carry inside messages; handlePacket
     * is registered for messages with it.
     */
    static final String EVENT_NS = PUBSUB_NS + "#event";

    XMPPSession _session;
    /** Channels with a listener, by node. */
    private Map _channels = new HashMap();

    public XMPPNewsService(XMPPSession session) {
        _session = session;
        // Reusing the existing service's map means a channel that listens through either service
        // is found by the single registered handler.
        if (session._news != null) {
            _channels = session._news._channels;
        } else {
            // Registering only when no news service exists yet keeps a second service from taking
            // the same event messages.
            session.addPacketHandler("message", EVENT_NS, this);
            // The lister lets the session list channels by pattern with no access filter (0),
            // going through the same list method as listNewsChannels.
            session._newsLister = new org.netbeans.lib.collab.xmpp.XMPPSession.Lister() {
                public Collection listNewsChannels(String pattern) throws Exception {
                    return list(pattern, 0);
                }
            };
        }
    }

    /**
     * Looks the service address up on every call through the session; a null result becomes an
     * exception naming the domain, so no request is built with a null address.
     */
    String getService() throws CollaborationException {
        String s = _session.findService(PUBSUB_NS);
        if (s == null) {
            throw new CollaborationException("No news service at " + _session.getDomain());
        }
        return s;
    }

    /** An iq to the service with &lt;pubsub&gt;&lt;name node='node'/&gt;&lt;/pubsub&gt; in ns. */
    InfoQuery createRequest(Packet.Type type, String ns, String name, String node)
            throws CollaborationException {
        // createIQ adds the pubsub child in ns, which getExtension then returns so the named
        // element can be placed inside it.
        InfoQuery iq = _session.createIQ(type, getService(), "pubsub", ns);
        StreamElement e = _session.addElement(iq.getExtension(ns), name, null);
        // The subscriptions and affiliations queries pass null as node here, asking about all
        // nodes rather than one.
        e.setAttributeValue("node", node);
        return iq;
    }

    /**
     * @throws com.sun.im.service.ConflictException when the channel exists
     */
    public NewsChannel newNewsChannel(String id, NewsChannelListener listener, int access)
            throws CollaborationException {
        // The node id is also the channel's id and title, so the destination a listener registers
        // under is the id passed in.
        InfoQuery iq = createRequest(InfoQuery.SET, PUBSUB_NS, "create", id);
        // defaults gives the access-dependent node configuration; the two puts below add the title
        // and override the last-item policy.
        Map config = XMPPNewsChannel.defaults(access);
        config.put("pubsub#title", id);
        // With "never", the server does not push an old item to a new subscriber, so a fresh
        // channel starts with no items.
        config.put("pubsub#send_last_published_item", "never");
        // The configure element, holding the submitted data form, follows create in the same
        // pubsub element, so the node is created already configured.
        _session.addElement(iq.getExtension(PUBSUB_NS), "configure", null).add(
                XMPPConference.submitForm(_session, XMPPNewsChannel.NODE_CONFIG, config));
        _session.request(iq);
        // The channel is built only after request returns; when request throws, for example on an
        // existing node, no channel object is left behind.
        XMPPNewsChannel c = new XMPPNewsChannel(this, id, id);
        // A null listener creates the node without subscribing to it.
        if (listener != null) {
            c.subscribe(listener);
        }
        return c;
    }

    public Collection listNewsChannels() throws CollaborationException {
        return list(null, 0);
    }

    /**
     * An access of 0 or less means no privilege filter in list.
     */
    public Collection listNewsChannels(int access) throws CollaborationException {
        return list(null, access);
    }

    /**
     * The channels whose node or title matches the pattern (null: all) on which the user has
     * at least that privilege.
     */
    Collection list(String pattern, int access) throws CollaborationException {
        // Affiliations cost a round trip, so they are fetched only when filtering by access; mine
        // is read only inside the access > 0 branch below.
        Map mine = (access > 0) ? affiliations() : null;
        List l = new ArrayList();
        // titles keeps discovery order, so the result lists channels in the order the service
        // returned them.
        for (Iterator i = titles().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String node = (String) e.getKey();
            // An empty pattern counts as none; otherwise the node or its title must match, e.g.
            // pattern "sport*" keeps node "n1" titled "Sports" because matches ignores case.
            if (pattern != null && pattern.length() > 0
                    && !XMPPPersonalStoreService.matches(pattern, node)
                    && !XMPPPersonalStoreService.matches(pattern, (String) e.getValue())) {
                continue;
            }
            // The listening channel instance is reused when there is one, so a channel found here
            // still gets events.
            XMPPNewsChannel c = getChannel(node, (String) e.getValue());
            if (access > 0) {
                // The privilege comes from the user's own affiliation with the node; when that
                // gives 0 and the wanted level is at most 4, the node's default privilege is used
                // instead.
                int p = XMPPNewsChannel.toPrivilege((String) mine.get(node));
                if (p == 0 && access <= 4) {
                    p = c.getDefaultPrivilege();
                }
                // Example: access 4, no privilege from the affiliation and a default privilege of
                // 2 gives p = 2 < 4, so the channel is skipped.
                if (p < access) {
                    continue;
                }
            }
            l.add(c);
        }
        return l;
    }

    public Collection getSubscribedNewsChannels() throws CollaborationException {
        // A subscriptions query with no node lists the user's subscriptions over all nodes.
        Packet r = _session.request(createRequest(InfoQuery.GET, PUBSUB_NS, "subscriptions",
                null));
        // Titles are fetched once for all subscriptions; a node missing from discovery gets a null
        // title.
        Map titles = titles();
        List l = new ArrayList();
        List nodes = new ArrayList();
        for (Iterator i = r.getExtension(PUBSUB_NS).getFirstElement("subscriptions")
                .listElements("subscription").iterator(); i.hasNext(); ) {
            StreamElement s = (StreamElement) i.next();
            String node = s.getAttributeValue("node");
            // Only the state "subscribed" counts, and nodes makes a node listed more than once
            // yield a single channel.
            if ("subscribed".equals(s.getAttributeValue("subscription"))
                    && !nodes.contains(node)) {
                nodes.add(node);
                l.add(getChannel(node, (String) titles.get(node)));
            }
        }
        return l;
    }

    /** Node to title of the service's nodes. */
    private Map titles() throws CollaborationException {
        // A discovery items query to the pubsub service; items without a node attribute are
        // skipped, and a repeated node keeps its first position but the last title.
        Packet r = _session.request(_session.createIQ(InfoQuery.GET, getService(), "query",
                XMPPSession.DISCO_ITEMS_NS));
        Map m = new LinkedHashMap();
        for (Iterator i = r.getExtension(XMPPSession.DISCO_ITEMS_NS).listElements("item")
                .iterator(); i.hasNext(); ) {
            StreamElement item = (StreamElement) i.next();
            if (item.getAttributeValue("node") != null) {
                m.put(item.getAttributeValue("node"), item.getAttributeValue("name"));
            }
        }
        return m;
    }

    /** Node to the user's affiliation with it. */
    Map affiliations() throws CollaborationException {
        // Keys are node ids and values the affiliation strings as sent; a node listed twice keeps
        // its last affiliation.
        Packet r = _session.request(createRequest(InfoQuery.GET, PUBSUB_NS, "affiliations",
                null));
        Map m = new HashMap();
        for (Iterator i = r.getExtension(PUBSUB_NS).getFirstElement("affiliations")
                .listElements("affiliation").iterator(); i.hasNext(); ) {
            StreamElement a = (StreamElement) i.next();
            m.put(a.getAttributeValue("node"), a.getAttributeValue("affiliation"));
        }
        return m;
    }

    /** The channel that listens to the node, or a new one. */
    private XMPPNewsChannel getChannel(String node, String title) {
        // Locked like listen and handlePacket, which change and read the same map, handlePacket on
        // the session's event thread.
        synchronized (_channels) {
            XMPPNewsChannel c = (XMPPNewsChannel) _channels.get(node);
            // A channel created here is not put in the map; only listen with on true adds it.
            return (c != null) ? c : new XMPPNewsChannel(this, node, title);
        }
    }

    void listen(XMPPNewsChannel c, boolean on) {
        synchronized (_channels) {
            if (on) {
                // A later channel on the same node replaces an earlier one in routing.
                _channels.put(c.getDestination(), c);
            } else if (_channels.get(c.getDestination()) == c) {
                _channels.remove(c.getDestination());
            }
        }
    }

    public boolean handlePacket(Packet p) {
        // An event without an items element gets a null here, and that packet is declined below.
        StreamElement items = p.getExtension(EVENT_NS).getFirstElement("items");
        XMPPNewsChannel c;
        // Only the lookup is locked; handleItems runs outside the lock, so a slow channel does not
        // hold up listen and getChannel on other threads.
        synchronized (_channels) {
            c = (items == null) ? null
                    : (XMPPNewsChannel) _channels.get(items.getAttributeValue("node"));
        }
        // Returning false for unknown nodes or events without items leaves the packet to other
        // handlers.
        if (c == null) {
            return false;
        }
        c.handleItems(items);
        return true;
    }
}
