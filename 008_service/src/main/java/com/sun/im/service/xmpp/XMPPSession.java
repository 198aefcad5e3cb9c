/*
 * Holds one XMPP connection from connecting through login to logout, and builds and sends the
 * packets the services need. login parses the address, has the provider connect, authenticates
 * with SASL PLAIN, restarts the stream, binds a resource, opens a session if the server requires
 * one and loads the roster; only then is the session marked logged in. The stream calls
 * packetReceived on its reader thread, which applies roster pushes directly and queues everything
 * else onto a one-thread Worker that runs dispatch. close and streamClosed share the _closing and
 * _loggedIn flags, so a deliberate close or unregister is not reported to the listener as a lost
 * connection. Service discovery results and private XML are cached per session.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.AuthenticationListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConflictException;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.SecurityListener;
import com.sun.im.service.ServiceUnavailableException;
import com.sun.im.service.StreamingService;
import com.sun.im.service.TimeoutException;
import com.sun.im.service.util.Worker;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.StreamListener;
import org.jabberstudio.jso.x.core.BindQuery;

/**
 * A logged-in XMPP connection and the services over it.
 * <p>
 * Incoming packets are handled on one event thread, in arrival order (roster pushes alone are
 * applied at once on the reader thread). Each packet goes first to the handlers added with
 * addPacketHandler, the latest added first, and then, if none took it, to the presence,
 * personal store and notification services; an iq get or set no one takes is answered with
 * service-unavailable. Other services plug in there and use send, request and the helpers.
 */
public class XMPPSession implements CollaborationSession, StreamListener {

    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String REGISTER_NS = "jabber:iq:register";
    static final String PRIVACY_NS = "jabber:iq:privacy";
    static final String PRIVATE_NS = "jabber:iq:private";
    static final String DISCO_INFO_NS = "http://jabber.org/protocol/disco#info";
    static final String DISCO_ITEMS_NS = "http://jabber.org/protocol/disco#items";
    static final String PING_NS = "urn:xmpp:ping";

    /** How long to wait for the server, in milliseconds. */
    static long _timeout = 30000;

    private XMPPSessionProvider _provider;
    private String _server;
    private CollaborationSessionListener _listener;
    /** Whether the connection is encrypted (TLS, https). */
    private boolean _secure = false;
    private Stream _stream;
    private StreamDataFactory _factory;
    private String _domain;
    private JID _jid;
    private Worker _worker = new Worker(1);
    private Timer _keepAlive;
    private volatile boolean _closing = false;
    private volatile boolean _loggedIn = false;
    /**
     * The millisecond clock in base 36, taken once per session. nextId prefixes it with "iim" and
     * appends a running counter, giving ids such as "iim<base>-1", "iim<base>-2".
     */
    private String _idBase = Long.toString(System.currentTimeMillis(), 36);
    private int _lastId = 0;
    /**
     * Each entry is an Object[] {stanza, namespace, handler}. dispatch walks the list from the
     * end, so the most recently added handler is tried first.
     */
    private List _handlers = new ArrayList();
    /**
     * Keyed by namespace alone, so getPrivateData returns the cached element for a namespace
     * whatever name it is asked for.
     */
    private Map _privateData = new HashMap();
    /**
     * Maps a feature to the service JID found for it, and also to null when none was found;
     * findService uses containsKey so that a cached null is not looked up again.
     */
    private Map _services = new HashMap();

    XMPPRoster _roster;
    private XMPPPresenceService _presence;
    private XMPPPersonalStoreService _store;
    private XMPPNotificationService _notification;
    XMPPConferenceService _conference;
    XMPPNewsService _news;
    private XMPPStreamingService _streaming;
    /** NotificationServiceListeners, and MessageStatusListeners by message id. */
    List _messageListeners = new ArrayList();
    Map _statusListeners = new HashMap();

    /** The news channel listing behind getDelegatedObject(); set by the news service. */
    org.netbeans.lib.collab.xmpp.XMPPSession.Lister _newsLister;

    XMPPSession(XMPPSessionProvider provider, String server,
                CollaborationSessionListener listener) {
        _provider = provider;
        _server = server;
        _listener = listener;
        _roster = new XMPPRoster(this);
        _presence = new XMPPPresenceService(this);
        _store = new XMPPPersonalStoreService(this);
        _notification = new XMPPNotificationService(this);
        _conference = new XMPPConferenceService(this);
        _news = new XMPPNewsService(this);
        _streaming = new XMPPStreamingService(this);
    }

    /**
     * Connects (as the provider does it) and opens a stream to the domain; null: the
     * provider's domain for the server.
     */
    StreamFeatureset connect(String domain) throws CollaborationException {
        // The domain parsed from the user's address wins; otherwise the provider derives one from
        // the server string. The result is also used to reopen the stream and to qualify bare user
        // names.
        _domain = (domain != null) ? domain : _provider.getDomain(_server);
        _stream = new Stream(Stream.CLIENT_NS);
        _stream.setTimeout(_timeout);
        _factory = _stream.getDataFactory();
        _stream.addStreamListener(this);
        // Taken before connecting so failure can tell a wait of the full timeout apart from an
        // immediate error.
        long start = System.currentTimeMillis();
        try {
            // The provider returns whether the link is already encrypted; authenticate reads this
            // through _secure.
            _secure = _provider.connect(_stream, _server, _listener);
        } catch (SocketTimeoutException e) {
            // Each path closes the half-built session before throwing, so the stream and worker
            // are not left running.
            close();
            throw new TimeoutException("No answer from " + _server, e);
        } catch (IOException e) {
            close();
            throw new CollaborationException("Cannot connect to " + _server + ": "
                    + e.getMessage(), e);
        } catch (StreamException e) {
            close();
            throw failure("Cannot connect to " + _server, e, start);
        } catch (CollaborationException e) {
            close();
            throw e;
        }
        try {
            _stream.open(_domain);
            return _stream.getFeatures();
        } catch (StreamException e) {
            close();
            throw failure("Cannot open a stream to " + _server, e, start);
        }
    }

    /**
     * Connects, authenticates and binds the resource.
     */
    void login(String user, String password, long keepAlive) throws CollaborationException {
        String node = user;
        String resource = null;
        String domain = null;
        int slash = node.indexOf('/');
        if (slash >= 0) {
            resource = node.substring(slash + 1);
            node = node.substring(0, slash);
        }
        int at = node.lastIndexOf('@');
        if (at >= 0) {
            domain = node.substring(at + 1);
            node = node.substring(0, at);
        }
        // A null domain here makes connect fall back to the provider's domain.
        StreamFeatureset features = connect(domain);
        try {
            authenticate(features, node, password);
            long start = System.currentTimeMillis();
            try {
                // After SASL success the stream has to be opened again, and the features
                // advertised on this new stream are the ones bind and session are read from.
                _stream.open(_domain);
                features = _stream.getFeatures();
            } catch (StreamException e) {
                throw failure("Cannot restart the stream", e, start);
            }
            // With no resource, or an empty one, the bind carries no resource element and the
            // server chooses one. The bound full JID is read from the result.
            InfoQuery iq = createIQ(InfoQuery.SET, null, "bind", BindQuery.NAMESPACE);
            if (resource != null && resource.length() > 0) {
                addElement(iq.getExtension(BindQuery.NAMESPACE), "resource", resource);
            }
            Packet bound = request(iq);
            _jid = ((BindQuery) bound.getExtension(BindQuery.NAMESPACE)).getJID();
            StreamElement session = features.getFirstElement("session");
            // The session iq is sent only when the server lists the session feature and does not
            // mark it optional.
            if (session != null && session.getFirstElement("optional") == null) {
                request(createIQ(InfoQuery.SET, null, "session", SESSION_NS));
            }
            // The roster is loaded before _loggedIn is set, so a roster failure goes through the
            // catch below and closes the session.
            _roster.load();
        } catch (CollaborationException e) {
            close();
            throw e;
        }
        // keepAlive is in seconds. For 60, a ping iq goes to the domain 60000 ms after login and
        // every 60000 ms after that. The Timer is a daemon, and a failed send cancels only this
        // task.
        if (keepAlive > 0) {
            _keepAlive = new Timer(true);
            _keepAlive.schedule(new TimerTask() {
                public void run() {
                    try {
                        send(createIQ(InfoQuery.GET, _domain, "ping", PING_NS));
                    } catch (CollaborationException e) {
                        cancel();
                    }
                }
            }, keepAlive * 1000, keepAlive * 1000);
        }
        // Set last: streamClosed reports nothing until this point, so failures during login reach
        // the caller only as exceptions.
        _loggedIn = true;
        XMPPSessionProvider.debug("Logged in as " + _jid);
    }

    private void authenticate(StreamFeatureset features, String node, String password)
            throws CollaborationException {
        // No STARTTLS negotiation happens in this code, so a server that requires it is refused
        // before any credentials are sent.
        StreamElement tls = features.getFirstElement("starttls");
        if (tls != null && tls.getFirstElement("required") != null) {
            throw new CollaborationException(_server + " requires TLS");
        }
        // The listener is asked only on an unencrypted link, and a false answer stops before the
        // password is sent.
        if (!_secure && _listener instanceof SecurityListener
                && !((SecurityListener) _listener).continueInClear()) {
            throw new CollaborationException("No secure connection to " + _server);
        }
        // PLAIN is the only mechanism offered. The |= marks it found if any advertised mechanism
        // is "PLAIN" after trimming.
        boolean plain = false;
        StreamElement mechs = features.getFirstElement("mechanisms");
        if (mechs != null) {
            for (Iterator i = mechs.listElements("mechanism").iterator(); i.hasNext(); ) {
                plain |= "PLAIN".equals(((StreamElement) i.next()).getText().trim());
            }
        }
        if (!plain) {
            throw new CollaborationException("No authentication mechanism in common with "
                    + _server);
        }
        if (_listener instanceof AuthenticationListener) {
            ((AuthenticationListener) _listener).useAuthenticationMechanism(
                    new String[] {"PLAIN"});
        }
        Packet auth = _factory.createPacketNode(new NSI("auth", SASL_NS));
        auth.setAttributeValue("mechanism", "PLAIN");
        try {
            // SASL PLAIN message: an empty authorization id, NUL, the node, NUL, the password,
            // UTF-8 encoded and then Base64 encoded.
            auth.addText(java.util.Base64.getEncoder().encodeToString(
                    ("\0" + node + "\0" + password).getBytes("UTF-8")));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new CollaborationException(e.getMessage(), e);
        }
        // sendAndWait rather than request, because the answer is a SASL success or failure
        // element, not an iq. For a failure, its first child names the condition.
        Packet answer = sendAndWait(auth);
        if (!"success".equals(answer.getLocalName())) {
            StreamElement c = answer.getFirstElement();
            throw new AuthenticationException("Authentication failed"
                    + ((c == null) ? "" : ": " + c.getLocalName()));
        }
        if (_listener instanceof AuthenticationListener) {
            ((AuthenticationListener) _listener).authenticationComplete();
        }
    }

    /**
     * Returns the exception for the caller to throw. If 30000 ms or more passed since start it is
     * a TimeoutException, for example when the stream gives up after a full wait; a failure after
     * 200 ms instead keeps the stream's own message.
     */
    private CollaborationException failure(String msg, StreamException e, long start) {
        if (System.currentTimeMillis() - start >= _timeout) {
            return new TimeoutException(msg + ": no answer", e);
        }
        return new CollaborationException(msg + ": " + e.getMessage(), e);
    }

    void close() {
        // _closing is set before the stream is closed, so the streamClosed callback this may cause
        // returns without reporting an error.
        _closing = true;
        if (_keepAlive != null) {
            _keepAlive.cancel();
        }
        if (_stream != null) {
            _stream.close();
        }
        // Once the worker is stopped, packetReceived and invokeLater ignore the
        // IllegalStateException that adding to it raises.
        _worker.stop();
    }

    // ---- incoming packets

    public void packetReceived(PacketEvent evt) {
        final Packet p = evt.getData();
        // Roster pushes bypass the queue so the roster is updated on the reader thread, before the
        // answer to the roster set that caused the push can be read.
        if (_roster.isPush(p)) {
            _roster.push(p);
            return;
        }
        try {
            // Every other packet is queued on the single worker thread, so dispatch sees packets
            // one at a time in arrival order.
            _worker.addRunnable(new Runnable() {
                public void run() {
                    dispatch(p);
                }
            });
        } catch (IllegalStateException e) {
            // logged out
        }
    }

    public void streamClosed(Stream stream, StreamException cause) {
        if (_keepAlive != null) {
            _keepAlive.cancel();
        }
        // Reports nothing after close or unregister has set _closing, or before login finished.
        // Setting _closing next makes sure the loss is reported only once.
        if (_closing || !_loggedIn) {
            return;
        }
        _closing = true;
        final CollaborationException e = new CollaborationException(
                "The connection to " + _server + " was lost", cause);
        // The error is queued behind packets already received, so the listener hears about the
        // loss after they are handled, and the worker stops after that.
        invokeLater(new Runnable() {
            public void run() {
                if (_listener != null) {
                    _listener.onError(e);
                }
                _worker.stop();
            }
        });
    }

    void dispatch(Packet p) {
        String name = p.getLocalName();
        Object[] h;
        synchronized (_handlers) {
            // Works on a snapshot, so a handler may add or remove handlers inside handlePacket
            // without disturbing this loop.
            h = _handlers.toArray();
        }
        for (int i = h.length - 1; i >= 0; i--) {
            Object[] e = (Object[]) h[i];
            // Each null filter matches anything. The first handler whose filters match and whose
            // handlePacket returns true ends the dispatch.
            if ((e[0] == null || e[0].equals(name))
                    && (e[1] == null || p.getExtension((String) e[1]) != null)
                    && ((XMPPPacketHandler) e[2]).handlePacket(p)) {
                return;
            }
        }
        // Only packets that no handler took reach the built-in services. An iq result or error
        // that nobody took is dropped without an answer.
        if (p instanceof org.jabberstudio.jso.Presence) {
            _presence.handlePresence((org.jabberstudio.jso.Presence) p);
        } else if (p instanceof org.jabberstudio.jso.Message) {
            _notification.handleMessage((org.jabberstudio.jso.Message) p);
        } else if (p instanceof InfoQuery
                && (p.getType() == InfoQuery.GET || p.getType() == InfoQuery.SET)) {
            // A ping is answered with an empty result; every other get or set is refused with
            // service-unavailable.
            if (p.getExtension(PING_NS) != null) {
                sendAnswer(p, null);
            } else {
                sendAnswer(p, "service-unavailable");
            }
        }
    }

    /**
     * Hands packets to h before the services of this class see them.
     * @param stanza "message", "presence", "iq", or null for all
     * @param namespace a namespace the packet must have an extension (child element) in, or null
     */
    public void addPacketHandler(String stanza, String namespace, XMPPPacketHandler h) {
        synchronized (_handlers) {
            // Nothing stops the same handler from being added twice, in which case it is tried
            // twice; removePacketHandler drops every entry holding it, compared by identity.
            _handlers.add(new Object[] {stanza, namespace, h});
        }
    }

    public void removePacketHandler(XMPPPacketHandler h) {
        synchronized (_handlers) {
            for (Iterator i = _handlers.iterator(); i.hasNext(); ) {
                if (((Object[]) i.next())[2] == h) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Runs r on the event thread, after the packets received so far.
     */
    public void invokeLater(Runnable r) {
        try {
            _worker.addRunnable(r);
        } catch (IllegalStateException e) {
            // logged out
        }
    }

    // ---- sending

    public synchronized String nextId() {
        // Synchronized so that threads sending at the same time never get the same counter value.
        return "iim" + _idBase + "-" + (++_lastId);
    }

    /** A "message" or "presence" packet in jabber:client. */
    public Packet createPacket(String name) {
        return _factory.createPacketNode(new NSI(name, Stream.CLIENT_NS));
    }

    /**
     * An iq with a new id and one child element name in namespace (none when name is null).
     * @param to null for the user's own account
     */
    public InfoQuery createIQ(Packet.Type type, String to, String name, String namespace) {
        // The cast relies on the factory creating an InfoQuery for an "iq" packet in
        // jabber:client.
        InfoQuery iq = (InfoQuery) createPacket("iq");
        iq.setType(type);
        iq.setID(nextId());
        // With no 'to', the server handles the iq for the user's own account.
        if (to != null) {
            iq.setTo(new JID(to));
        }
        if (name != null) {
            iq.add(createElement(name, namespace));
        }
        return iq;
    }

    /** An element in namespace; null takes its parent's. */
    public StreamElement createElement(String name, String namespace) {
        return _factory.createElementNode(new NSI(name, namespace));
    }

    /** Adds a child element in the parent's namespace, with text unless text is null. */
    public StreamElement addElement(StreamElement parent, String name, String text) {
        // A null namespace leaves the new element in its parent's namespace, as createElement
        // describes.
        StreamElement e = createElement(name, null);
        if (text != null) {
            e.addText(text);
        }
        parent.add(e);
        return e;
    }

    public void send(Packet p) throws CollaborationException {
        try {
            _stream.send(p);
        } catch (StreamException e) {
            throw new CollaborationException("Cannot send to " + _server + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Sends p and returns the answer (an error answer too).
     * @throws TimeoutException when the server does not answer in time
     */
    public Packet sendAndWait(Packet p) throws CollaborationException {
        long start = System.currentTimeMillis();
        try {
            // The stream matches the answer to p and waits at most _timeout ms. Timing from start
            // lets failure tell a timeout from other stream errors.
            return _stream.request(p, _timeout);
        } catch (StreamException e) {
            throw failure("No answer to " + p.getLocalName(), e, start);
        }
    }

    /**
     * Sends p and returns the result; an error answer is thrown as toException gives it.
     */
    public Packet request(Packet p) throws CollaborationException {
        Packet r = sendAndWait(p);
        // Only the ERROR type is checked; any other answer is returned to the caller as it came.
        if (r.getType() == InfoQuery.ERROR) {
            throw toException(r);
        }
        return r;
    }

    /** Answers an iq get or set: a result, or an error of that condition. */
    public void sendAnswer(Packet iq, String condition) {
        InfoQuery a = createIQ((condition == null) ? InfoQuery.RESULT : InfoQuery.ERROR,
                null, null, null);
        // createIQ assigns a fresh id, which is replaced by the request's id so the asker can
        // match the answer; the answer goes to the sender's address.
        a.setID(iq.getID());
        a.setTo(iq.getFrom());
        if (condition != null) {
            StreamElement e = addElement(a, "error", null);
            // Always type "cancel", with the condition as an empty element in the stanzas
            // namespace, for example service-unavailable.
            e.setAttributeValue("type", "cancel");
            e.add(createElement(condition, STANZAS_NS));
        }
        // Failures are only logged, because callers answer from packet handling and have no one to
        // pass the error to.
        try {
            send(a);
        } catch (CollaborationException e) {
            XMPPSessionProvider.debug(e.getMessage());
        }
    }

    /**
     * The defined condition of an error packet ("item-not-found", ...).
     */
    public static String getErrorCondition(Packet p) {
        StreamElement error = p.getFirstElement("error");
        if (error != null) {
            // Skips a text child. For an error holding text and then item-not-found, the result is
            // "item-not-found"; with no error element, or only text inside, the result is
            // "undefined-condition".
            for (Iterator i = error.listElements().iterator(); i.hasNext(); ) {
                StreamElement c = (StreamElement) i.next();
                if (!"text".equals(c.getLocalName())) {
                    return c.getLocalName();
                }
            }
        }
        return "undefined-condition";
    }

    /**
     * conflict gives a ConflictException; service-unavailable and feature-not-implemented a
     * ServiceUnavailableException; any other condition a CollaborationException.
     */
    public static CollaborationException toException(Packet p) {
        String c = getErrorCondition(p);
        if ("conflict".equals(c)) {
            return new ConflictException(c);
        }
        if ("service-unavailable".equals(c) || "feature-not-implemented".equals(c)) {
            return new ServiceUnavailableException(c);
        }
        return new CollaborationException(c);
    }

    // ---- helpers for the services

    public JID getJID() {
        return _jid;
    }

    public String getDomain() {
        return _domain;
    }

    /** user@domain of an address, lower-cased, without the resource. */
    public static String bare(String address) {
        JID j = new JID(address);
        return (j.getNode() == null) ? j.getDomain() : j.getNode() + "@" + j.getDomain();
    }

    /** The JIDs of the items of jid (XEP-0030). */
    public List discoItems(String jid) throws CollaborationException {
        // request throws on an error answer, so a server without disco#items fails here rather
        // than returning an empty list.
        Packet r = request(createIQ(InfoQuery.GET, jid, "query", DISCO_ITEMS_NS));
        List l = new ArrayList();
        for (Iterator i = r.getExtension(DISCO_ITEMS_NS).listElements("item").iterator();
                i.hasNext(); ) {
            l.add(((StreamElement) i.next()).getAttributeValue("jid"));
        }
        return l;
    }

    /** The disco#info query of jid: identity and feature elements. */
    public StreamElement discoInfo(String jid) throws CollaborationException {
        return request(createIQ(InfoQuery.GET, jid, "query", DISCO_INFO_NS))
                .getExtension(DISCO_INFO_NS);
    }

    /**
     * The first service of the server (disco item of the domain) with the feature; null when
     * there is none.
     */
    public String findService(String feature) throws CollaborationException {
        // A cached answer, including a cached null, is returned without any network traffic. The
        // lookup itself runs outside the lock, so two threads may both query, and the last put
        // wins.
        synchronized (_services) {
            if (_services.containsKey(feature)) {
                return (String) _services.get(feature);
            }
        }
        String found = null;
        // The items of the domain are checked in the server's order, and the loop stops at the
        // first one that advertises the feature.
        for (Iterator i = discoItems(_domain).iterator(); i.hasNext() && found == null; ) {
            String jid = (String) i.next();
            // A failing disco#info for one item is only logged, so the search goes on with the
            // next item. A failure of discoItems itself propagates and nothing is cached.
            try {
                for (Iterator j = discoInfo(jid).listElements("feature").iterator();
                        j.hasNext(); ) {
                    if (feature.equals(((StreamElement) j.next()).getAttributeValue("var"))) {
                        found = jid;
                    }
                }
            } catch (CollaborationException e) {
                XMPPSessionProvider.debug(jid + ": " + e.getMessage());
            }
        }
        synchronized (_services) {
            _services.put(feature, found);
        }
        return found;
    }

    /**
     * The user's private XML (XEP-0049) element of that name and namespace, as stored, or a new
     * empty one. The element is kept: change it and give it to setPrivateData.
     */
    public StreamElement getPrivateData(String name, String namespace)
            throws CollaborationException {
        synchronized (_privateData) {
            // The cached element itself is returned, so changes the caller makes are seen by every
            // later caller until setPrivateData stores them.
            StreamElement e = (StreamElement) _privateData.get(namespace);
            if (e != null) {
                return e;
            }
        }
        InfoQuery iq = createIQ(InfoQuery.GET, null, "query", PRIVATE_NS);
        iq.getExtension(PRIVATE_NS).add(createElement(name, namespace));
        // A server reply without the element yields a new empty one, which is cached in the same
        // way.
        StreamElement e = request(iq).getExtension(PRIVATE_NS).getFirstElement(name);
        if (e == null) {
            e = createElement(name, namespace);
        }
        synchronized (_privateData) {
            _privateData.put(namespace, e);
        }
        return e;
    }

    public void setPrivateData(StreamElement e) throws CollaborationException {
        InfoQuery iq = createIQ(InfoQuery.SET, null, "query", PRIVATE_NS);
        StreamElement q = iq.getExtension(PRIVATE_NS);
        // A copy goes into the query so e itself is not moved under it. The cache is updated only
        // after the server accepts, under e's namespace.
        q.add(e.copy(q));
        request(iq);
        synchronized (_privateData) {
            _privateData.put(e.getNSI().getNamespaceURI(), e);
        }
    }

    /**
     * In-band registration (XEP-0077) with to (null: the server): the listener fills in the
     * fields the server asks for.
     * @return whether it was done
     */
    boolean register(String to, RegistrationListener l, String server)
            throws CollaborationException {
        // sendAndWait, so an error answer can go to the listener through answer instead of being
        // thrown.
        Packet r = sendAndWait(createIQ(InfoQuery.GET, to, "query", REGISTER_NS));
        if (r.getType() == InfoQuery.ERROR) {
            return answer(l, server, r);
        }
        Map fields = new LinkedHashMap();
        for (Iterator i = r.getExtension(REGISTER_NS).listElements().iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement) i.next();
            String n = e.getLocalName();
            // instructions, registered and x are not fields to fill in. The LinkedHashMap keeps
            // the server's order, and each value starts as the text the server sent.
            if (!"instructions".equals(n) && !"registered".equals(n) && !"x".equals(n)) {
                fields.put(n, e.getText());
            }
        }
        // The listener may change the values or cancel with false. With no listener, the fields go
        // back with the server's own values.
        if (l != null && !l.fillRegistrationInformation(fields, server)) {
            return false;
        }
        InfoQuery set = createIQ(InfoQuery.SET, to, "query", REGISTER_NS);
        for (Iterator i = fields.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            addElement(set.getExtension(REGISTER_NS), (String) e.getKey(),
                    (e.getValue() == null) ? "" : e.getValue().toString());
        }
        return answer(l, server, sendAndWait(set));
    }

    private boolean answer(RegistrationListener l, String server, Packet r)
            throws CollaborationException {
        // With no listener an error answer is thrown; with one it goes to registrationFailed and
        // false is returned instead.
        if (r.getType() == InfoQuery.ERROR) {
            if (l == null) {
                throw toException(r);
            }
            l.registrationFailed(server, getErrorCondition(r));
            return false;
        }
        if (l != null) {
            l.registered(server);
        }
        return true;
    }

    // ---- CollaborationSession

    /**
     * "presence" and "streaming" give this session; "notification", "personalstore",
     * "conference" and "news" a session of their own.
     */
    public CollaborationSession accessService(String name) throws CollaborationException {
        // Unknown names fail with ServiceUnavailableException, not with null.
        if ("presence".equals(name) || "streaming".equals(name)) {
            return this;
        } else if ("notification".equals(name)) {
            return new XMPPNotificationSession(this);
        } else if ("personalstore".equals(name)) {
            return new XMPPPersonalStoreSession(this);
        } else if ("conference".equals(name)) {
            return new XMPPConferenceSession(this);
        } else if ("news".equals(name)) {
            return new XMPPNewsSession(this);
        }
        throw new ServiceUnavailableException("No service " + name);
    }

    public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException {
        return createPrincipal(uid, null);
    }

    public CollaborationPrincipal createPrincipal(String uid, String displayName)
            throws CollaborationException {
        // A name without '@' is taken as a user of this domain, so "bob" becomes "bob@" plus the
        // session domain before it is made bare.
        if (uid.indexOf('@') < 0) {
            uid = uid + "@" + _domain;
        }
        return new XMPPPrincipal(bare(uid), displayName);
    }

    public CollaborationPrincipal getPrincipal() throws CollaborationException {
        // _jid is set by the bind step of login, so this works only after login.
        return new XMPPPrincipal(bare(_jid.toString()), null);
    }

    public void logout() {
        close();
    }

    public void changePassword(String password, RegistrationListener listener)
            throws CollaborationException {
        InfoQuery iq = createIQ(InfoQuery.SET, null, "query", REGISTER_NS);
        // The node of the bound JID is the user name. The answer goes to the listener, and an
        // error is thrown only when listener is null.
        addElement(iq.getExtension(REGISTER_NS), "username", _jid.getNode());
        addElement(iq.getExtension(REGISTER_NS), "password", password);
        answer(listener, _domain, sendAndWait(iq));
    }

    /**
     * Removes the account; the server then ends the session.
     */
    public void unregister(RegistrationListener listener) throws CollaborationException {
        InfoQuery iq = createIQ(InfoQuery.SET, null, "query", REGISTER_NS);
        addElement(iq.getExtension(REGISTER_NS), "remove", null);
        // Set before sending because the server ends the stream once the account is removed, and
        // that must not be reported as a lost connection. On an error answer or an exception, the
        // flag is put back.
        _closing = true;
        boolean done = false;
        try {
            done = answer(listener, _domain, sendAndWait(iq));
        } finally {
            if (done) {
                close();
            } else {
                _closing = false;
            }
        }
    }

    public void setSessionListener(CollaborationSessionListener listener) {
        _listener = listener;
    }

    public PresenceService getPresenceService() throws CollaborationException {
        return _presence;
    }

    public NewsService getNewsService() throws CollaborationException {
        return _news;
    }

    public ConferenceService getConferenceService() throws CollaborationException {
        return _conference;
    }

    public NotificationService getNotificationService() throws CollaborationException {
        return _notification;
    }

    public PersonalStoreService getPersonalStoreService() throws CollaborationException {
        return _store;
    }

    public StreamingService getStreamingService() throws CollaborationException {
        return _streaming;
    }

    /**
     * The library session whose listNewsChannels(pattern) lists news channels.
     */
    public Object getDelegatedObject() {
        // Wraps whatever the news service has stored in _newsLister at the time of the call, and
        // makes a new wrapper on each call.
        return new org.netbeans.lib.collab.xmpp.XMPPSession(_newsLister);
    }

    // ---- privacy lists (XEP-0016)

    public PrivacyList createPrivacyList(String name) throws CollaborationException {
        return new XMPPPrivacyList(name);
    }

    /**
     * The cast requires a list made by createPrivacyList or getPrivacyList.
     */
    public void addPrivacyList(PrivacyList list) throws CollaborationException {
        InfoQuery iq = createIQ(InfoQuery.SET, null, "query", PRIVACY_NS);
        ((XMPPPrivacyList) list).addTo(this, iq.getExtension(PRIVACY_NS));
        request(iq);
    }

    public PrivacyList getPrivacyList(String name) throws CollaborationException {
        InfoQuery iq = createIQ(InfoQuery.GET, null, "query", PRIVACY_NS);
        addElement(iq.getExtension(PRIVACY_NS), "list", null).setAttributeValue("name", name);
        Packet r = sendAndWait(iq);
        if (r.getType() == InfoQuery.ERROR) {
            // A list that does not exist is reported as null; any other error is thrown.
            if ("item-not-found".equals(getErrorCondition(r))) {
                return null;
            }
            throw toException(r);
        }
        return new XMPPPrivacyList(r.getExtension(PRIVACY_NS).getFirstElement("list"));
    }

    public List listPrivacyLists() throws CollaborationException {
        List l = new ArrayList();
        for (Iterator i = privacyLists().listElements("list").iterator(); i.hasNext(); ) {
            l.add(((StreamElement) i.next()).getAttributeValue("name"));
        }
        return l;
    }

    private StreamElement privacyLists() throws CollaborationException {
        return request(createIQ(InfoQuery.GET, null, "query", PRIVACY_NS))
                .getExtension(PRIVACY_NS);
    }

    public void removePrivacyList(String name) throws CollaborationException {
        // A list element with a name and no items asks the server to remove that list.
        setPrivacy("list", name);
    }

    public String getDefaultPrivacyListName() throws CollaborationException {
        StreamElement e = privacyLists().getFirstElement("default");
        return (e == null) ? null : e.getAttributeValue("name");
    }

    public void setDefaultPrivacyListName(String name) throws CollaborationException {
        setPrivacy("default", name);
    }

    public String getActivePrivacyListName() throws CollaborationException {
        StreamElement e = privacyLists().getFirstElement("active");
        return (e == null) ? null : e.getAttributeValue("name");
    }

    public void setActivePrivacyListName(String name) throws CollaborationException {
        // The presence service republishes before and after the change. Its invisible flag is
        // reset in between from whether the newly active list hides presence, and a null name
        // clears it.
        _presence.republish(true);
        setPrivacy("active", name);
        XMPPPrivacyList l = (name == null) ? null : (XMPPPrivacyList) getPrivacyList(name);
        _presence._invisible = (l != null) && l.hidesPresence();
        _presence.republish(false);
    }

    private void setPrivacy(String element, String name) throws CollaborationException {
        InfoQuery iq = createIQ(InfoQuery.SET, null, "query", PRIVACY_NS);
        addElement(iq.getExtension(PRIVACY_NS), element, null).setAttributeValue("name", name);
        request(iq);
    }
}
