/*
 * Stand-in for the IM server that the HTTP binding gateway (006_http ComponentSession and
 * HTTPBindSession) connects to. A plain XMPP server's component port refuses what the gateway
 * sends over it (user logins and stanzas from users), so this server takes them itself and
 * hands each user on to a real XMPP server (ejabberd) through an ordinary client connection:
 *
 *   java stubs.imserver.IMServer <port> [secret [xmpp-host:port [domain]]]
 *
 * defaults: secret "secret", 127.0.0.1:5222, domain "localhost". It listens on 127.0.0.1:<port>
 * (0 picks a free port) for XEP-0114 component streams from any component JID with the shared
 * secret. Over such a stream it takes:
 *  - jabber:iq:auth get (answers with username, password and resource fields; no digest, since
 *    the ejabberd login needs the password) and set (logs the user in to ejabberd, binds the
 *    resource, answers a result addressed to the bound JID);
 *  - SASL PLAIN <auth/> (logs in to ejabberd, answers <success/> or <failure/>) and then the
 *    bind iq (binds on ejabberd, answers with the bound JID);
 *  - after login, stanzas from the user's JID, which go to ejabberd on that user's connection;
 *    an unavailable presence without 'to' also ends that connection.
 * Before login, the user is known by the gateway's authSessionId attribute; answers echo the
 * request's id. What ejabberd sends to a user comes back over the component stream in the
 * jabber:component:accept namespace; when ejabberd ends a user's connection the gateway gets an
 * unavailable presence from and to that user. Left out: registration, SASL mechanisms other
 * than PLAIN, TLS.
 */
package stubs.imserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Presence;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.StreamListener;
import org.jabberstudio.jso.x.core.BindQuery;

public class IMServer implements Runnable {

    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String AUTH_NS = "jabber:iq:auth";
    static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private ServerSocket serverSocket;
    private String secret;
    private String xmppHost;
    private int xmppPort;
    private String domain;
    private SecureRandom random = new SecureRandom();
    private List components = new ArrayList();

    public IMServer(int port, String secret, String xmppHost, int xmppPort, String domain)
            throws IOException {
        this.secret = secret;
        this.xmppHost = xmppHost;
        this.xmppPort = xmppPort;
        this.domain = domain;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: IMServer <port> [secret [xmpp-host:port [domain]]]");
            System.exit(1);
        }
        String hostPort = (args.length > 2) ? args[2] : "127.0.0.1:5222";
        int colon = hostPort.lastIndexOf(':');
        IMServer server = new IMServer(Integer.parseInt(args[0]), (args.length > 1) ? args[1] : "secret",
            hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)),
            (args.length > 3) ? args[3] : "localhost");
        System.out.println("IM server stand-in on 127.0.0.1:" + server.getPort() + " -> " + hostPort);
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread th = new Thread(this, "imserver-" + getPort());
        th.setDaemon(true);
        th.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ex) {
        }
        List copy;
        synchronized (components) {
            copy = new ArrayList(components);
        }
        for (Iterator i = copy.iterator(); i.hasNext();) {
            ((Component) i.next()).stream.close();
        }
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        new Component(socket);
                    }
                }).start();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Logs in to the XMPP server with SASL PLAIN and restarts the stream; a null resource stops
     * there, otherwise the resource is bound and the session started.
     */
    public static Stream login(String host, int port, String domain, String user, String password,
            String resource) throws StreamException {
        Stream s = new Stream(Stream.CLIENT_NS);
        s.setTimeout(10000);
        s.connect(host, port);
        try {
            s.open(domain);
            s.getFeatures();
            StreamDataFactory sdf = s.getDataFactory();
            Packet auth = sdf.createPacketNode(new NSI("auth", SASL_NS));
            auth.setAttributeValue("mechanism", "PLAIN");
            auth.addText(base64(("\0" + user + "\0" + password).getBytes("UTF-8")));
            Packet reply = s.request(auth, 10000);
            if (!"success".equals(reply.getLocalName()))
                throw new StreamException("not-authorized");
            s.open(domain);
            s.getFeatures();
            if (null != resource)
                bind(s, resource);
            return s;
        } catch (Exception ex) {
            s.close();
            throw (ex instanceof StreamException) ? (StreamException) ex :
                new StreamException("login failed", ex);
        }
    }

    // binds the resource and starts the session; returns the bound JID
    static JID bind(Stream s, String resource) throws StreamException {
        StreamDataFactory sdf = s.getDataFactory();
        InfoQuery iq = (InfoQuery) sdf.createPacketNode(new NSI("iq", Stream.CLIENT_NS), InfoQuery.class);
        iq.setType(InfoQuery.SET);
        iq.setID("bind_1");
        StreamElement bind = sdf.createElementNode(new NSI("bind", BindQuery.NAMESPACE));
        if ((null != resource) && (0 != resource.length())) {
            StreamElement res = sdf.createElementNode(new NSI("resource", null));
            res.addText(resource);
            bind.add(res);
        }
        iq.add(bind);
        Packet reply = s.request(iq, 10000);
        BindQuery bq = (BindQuery) reply.getExtension(BindQuery.NAMESPACE);
        if ((InfoQuery.RESULT != reply.getType()) || (null == bq) || (null == bq.getJID()))
            throw new StreamException("bind failed : " + reply);
        iq = (InfoQuery) sdf.createPacketNode(new NSI("iq", Stream.CLIENT_NS), InfoQuery.class);
        iq.setType(InfoQuery.SET);
        iq.setID("session_1");
        iq.add(sdf.createElementNode(new NSI("session", SESSION_NS)));
        s.request(iq, 10000);
        return bq.getJID();
    }

    static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static String sha1Hex(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /**
     * One component stream from a gateway, with its users.
     */
    class Component implements StreamListener {
        Stream stream = new Stream(Stream.COMPONENT_NS);
        StreamDataFactory sdf = stream.getDataFactory();
        boolean handshaken = false;
        Map users = new HashMap();      // authSessionId or bound JID -> User

        Component(Socket socket) {
            stream.addStreamListener(this);
            try {
                stream.connect(socket);
                stream.accept(Long.toHexString(random.nextLong()));
            } catch (StreamException ex) {
                stream.close();
                return;
            }
            synchronized (components) {
                components.add(this);
            }
        }

        public void packetReceived(PacketEvent evt) {
            Packet p = evt.getData();
            try {
                if (!handshaken) {
                    if ("handshake".equals(p.getLocalName()) &&
                        sha1Hex(stream.getId() + secret).equalsIgnoreCase(p.getText().trim())) {
                        handshaken = true;
                        stream.send(sdf.createPacketNode(new NSI("handshake", null)));
                    } else {
                        stream.send(sdf.createStreamError("not-authorized"));
                        stream.close();
                    }
                    return;
                }
                String authSessionId = p.getAttributeValue("authSessionId");
                p.setAttributeValue("authSessionId", null);
                User user = null;
                synchronized (users) {
                    if (null != p.getFrom())
                        user = (User) users.get(p.getFrom().toString());
                    if ((null == user) && (null != authSessionId))
                        user = (User) users.get(authSessionId);
                }
                if ((null != user) && (null != user.jid)) {
                    user.fromGateway(p);
                } else if (SASL_NS.equals(p.getNSI().getNamespaceURI()) && "auth".equals(p.getLocalName())) {
                    saslAuth(p, authSessionId);
                } else if ((p instanceof InfoQuery) && (null != p.getExtension(AUTH_NS))) {
                    iqAuth((InfoQuery) p);
                } else if ((null != user) && (p instanceof InfoQuery) &&
                    (null != p.getExtension(BindQuery.NAMESPACE))) {
                    user.bind((InfoQuery) p);
                } else if ((null != user) && (p instanceof Presence) && (null == p.getTo())) {
                    user.close(authSessionId);
                } else if ((p instanceof InfoQuery) && (InfoQuery.ERROR != p.getType()) &&
                    (InfoQuery.RESULT != p.getType())) {
                    sendError((InfoQuery) p, "cancel", "service-unavailable");
                }
            } catch (Exception ex) {
                System.err.println("IMServer : " + ex);
            }
        }

        public void streamClosed(Stream s, StreamException cause) {
            synchronized (components) {
                components.remove(this);
            }
            List copy;
            synchronized (users) {
                copy = new ArrayList(users.values());
            }
            for (Iterator i = copy.iterator(); i.hasNext();) {
                ((User) i.next()).close(null);
            }
        }

        // SASL PLAIN: authzid NUL authcid NUL password
        void saslAuth(final Packet p, final String authSessionId) {
            new Thread(new Runnable() {
                public void run() {
                    Packet reply = sdf.createPacketNode(new NSI("success", SASL_NS));
                    try {
                        String[] parts = new String(Base64.getDecoder().decode(p.getText().trim()),
                            "UTF-8").split("\0", -1);
                        if (!"PLAIN".equals(p.getAttributeValue("mechanism")) || (parts.length != 3))
                            throw new StreamException("invalid-mechanism");
                        Stream xmpp = login(xmppHost, xmppPort, domain, parts[1], parts[2], null);
                        User user = new User(authSessionId, xmpp);
                        synchronized (users) {
                            users.put(authSessionId, user);
                        }
                    } catch (Exception ex) {
                        // Every failure gets the not-authorized condition here, including a
                        // mechanism other than PLAIN, a payload without exactly two NUL
                        // separators, and bad Base64. RFC 6120 defines invalid-mechanism and
                        // malformed-request for the first two cases.
                        reply = sdf.createPacketNode(new NSI("failure", SASL_NS));
                        reply.add(sdf.createElementNode(new NSI("not-authorized", null)));
                    }
                    reply.setID(p.getID());
                    send(reply);
                }
            }).start();
        }

        void iqAuth(final InfoQuery iq) {
            final StreamElement query = iq.getExtension(AUTH_NS);
            final String authSessionId = iq.getAttributeValue("authSessionId");
            if (InfoQuery.GET == iq.getType()) {
                InfoQuery reply = result(iq);
                StreamElement q = sdf.createElementNode(new NSI("query", AUTH_NS));
                q.add(sdf.createElementNode(new NSI("username", null)));
                q.add(sdf.createElementNode(new NSI("password", null)));
                q.add(sdf.createElementNode(new NSI("resource", null)));
                reply.add(q);
                send(reply);
                return;
            }
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Stream xmpp = login(xmppHost, xmppPort, domain, text(query, "username"),
                            text(query, "password"), null);
                        User user = new User(null, xmpp);
                        user.bound(bind(xmpp, text(query, "resource")));
                        InfoQuery reply = result(iq);
                        reply.setTo(user.jid);
                        send(reply);
                    } catch (Exception ex) {
                        sendError(iq, "auth", "not-authorized");
                    }
                }
            }).start();
        }

        InfoQuery result(Packet request) {
            InfoQuery reply = (InfoQuery) sdf.createPacketNode(new NSI("iq", null), InfoQuery.class);
            reply.setType(InfoQuery.RESULT);
            reply.setID(request.getID());
            return reply;
        }

        void sendError(InfoQuery request, String type, String condition) {
            InfoQuery reply = result(request);
            reply.setType(InfoQuery.ERROR);
            StreamElement error = sdf.createElementNode(new NSI("error", null));
            error.setAttributeValue("type", type);
            error.add(sdf.createElementNode(new NSI(condition, STANZAS_NS)));
            reply.add(error);
            send(reply);
        }

        void send(Packet p) {
            try {
                stream.send(p);
            } catch (StreamException ex) {
                System.err.println("IMServer : " + ex);
            }
        }

        String text(StreamElement e, String name) {
            StreamElement child = e.getFirstElement(name);
            return (null == child) ? null : child.getText();
        }

        /**
         * One user's client connection to the XMPP server.
         */
        class User implements StreamListener {
            String authSessionId;
            Stream xmpp;
            JID jid;

            User(String authSessionId, Stream xmpp) {
                this.authSessionId = authSessionId;
                this.xmpp = xmpp;
                xmpp.addStreamListener(this);
            }

            void bound(JID jid) {
                this.jid = jid;
                synchronized (users) {
                    if (null != authSessionId)
                        users.remove(authSessionId);
                    users.put(jid.toString(), this);
                }
            }

            void bind(final InfoQuery iq) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            StreamElement res = iq.getExtension(BindQuery.NAMESPACE).getFirstElement("resource");
                            bound(IMServer.bind(xmpp, (null == res) ? null : res.getText()));
                            InfoQuery reply = result(iq);
                            reply.setTo(jid);
                            StreamElement bq = sdf.createElementNode(new NSI("bind", BindQuery.NAMESPACE));
                            StreamElement j = sdf.createElementNode(new NSI("jid", null));
                            j.addText(jid.toString());
                            bq.add(j);
                            reply.add(bq);
                            send(reply);
                        } catch (Exception ex) {
                            sendError(iq, "cancel", "not-allowed");
                        }
                    }
                }).start();
            }

            void fromGateway(Packet p) throws StreamException {
                p.setAttributeValue("xmlns", Stream.CLIENT_NS);
                p.setFrom(null);
                xmpp.send(p);
                if ((p instanceof Presence) && (Presence.UNAVAILABLE == p.getType()) && (null == p.getTo()))
                    close(null);
            }

            void close(String key) {
                synchronized (users) {
                    if (this == users.get((null != jid) ? jid.toString() : key))
                        users.remove((null != jid) ? jid.toString() : key);
                }
                xmpp.removeStreamListener(this);
                xmpp.close();
            }

            public void packetReceived(PacketEvent evt) {
                Packet p = evt.getData();
                p.setAttributeValue("xmlns", Stream.COMPONENT_NS);
                // the gateway finds the user's session by the bound JID, also for a bare 'to'
                if (null != jid)
                    p.setTo(jid);
                send(p);
            }

            public void streamClosed(Stream s, StreamException cause) {
                // a login that replaced this one (same JID) keeps the JID
                String key = (null != jid) ? jid.toString() : authSessionId;
                synchronized (users) {
                    if (this != users.get(key))
                        return;
                    users.remove(key);
                }
                if (null != jid) {
                    Packet p = sdf.createPacketNode(new NSI("presence", null));
                    p.setAttributeValue("type", "unavailable");
                    p.setFrom(jid);
                    p.setTo(jid);
                    send(p);
                }
            }
        }
    }
}
