/*
 * start connects once on the caller's thread, then a daemon thread retries connect every
 * RECONNECT_INTERVAL while the session is neither connected nor terminated. connect opens a fresh
 * stream and answers the component handshake with the hex SHA-1 of the stream id followed by the
 * password. Only on success does it store the stream and flip connected. streamClosed flips it
 * back, and both transitions go through setConnected, which notifies listeners outside the locks.
 * The listener list and packet handler are static, so every session reports to the same objects
 * and tells them apart by id.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.StreamFeatureset;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.StreamListener;
import org.jabberstudio.jso.io.DOMImporter;

/**
 * One XEP-0114 component connection to an IM server host, shared by all the HTTP binding
 * sessions routed to it. Every packet read is handed to the packet handler. A lost connection
 * is reported as DISCONNECTED to the component listeners and made again every few seconds
 * until terminate().
 */
public class ComponentSession implements StreamListener {

    public static final int DEFAULT_PORT = 5347;
    private static final long RECONNECT_INTERVAL = 5000;

    /**
     * Shared by all sessions; each listener hears every session's state changes.
     */
    private static List listeners = new ArrayList();
    /**
     * Packets read while this is null are dropped by packetReceived.
     */
    private static PacketHandler packetHandler = null;

    private String host;
    private int port = DEFAULT_PORT;
    private String componentJid;
    private String password;
    private String id;
    /**
     * Stays null until the first successful handshake and keeps the last good stream after it
     * closes.
     */
    private Stream connection = null;
    private StreamDataFactory dataFactory = new StreamDataFactory();
    private DOMImporter importer = new DOMImporter(dataFactory);
    private boolean connected = false;
    private boolean terminated = false;

    // host is "name" or "name:port"
    ComponentSession(String host, String componentJid, String password) {
        this.host = host;
        // "im.host:5270" gives host "im.host" and port 5270; a non-numeric suffix leaves the whole
        // string as host and DEFAULT_PORT.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
                this.host = host.substring(0, colon);
            } catch (NumberFormatException nfEx) {
            }
        }
        this.componentJid = componentJid;
        this.password = password;
        // Built from the host argument as given, port included, so it matches the manager's key
        // host + "/" + componentJid.
        this.id = host + "/" + componentJid;
    }

    public static void addSessionStateChanged(ComponentListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public static void setPacketHandler(PacketHandler handler) {
        packetHandler = handler;
    }

    /**
     * Connects now and, if that fails or the connection is lost later, again in the background.
     */
    void start() {
        // The first attempt blocks the caller through the handshake.
        connect();
        Thread th = new Thread(new Runnable() {
            public void run() {
                while (!isTerminated()) {
                    try {
                        // Sleeping first puts the first retry 5 seconds after start; an interrupt
                        // only shortens the wait.
                        Thread.sleep(RECONNECT_INTERVAL);
                    } catch (InterruptedException iEx) {
                    }
                    if (!isConnected() && !isTerminated())
                        connect();
                }
            }
        }, "component-" + id);
        // Daemon, so the loop never keeps the JVM alive; after terminate it exits within one
        // interval.
        th.setDaemon(true);
        th.start();
    }

    private synchronized void connect() {
        // The listener is added before connecting so a close at any point reaches streamClosed,
        // which ignores streams that never became connection.
        Stream stream = new Stream(Stream.COMPONENT_NS);
        stream.addStreamListener(this);
        try {
            stream.connect(host, port);
            stream.open(componentJid);
            Packet handshake = dataFactory.createPacketNode(new NSI("handshake", Stream.COMPONENT_NS));
            handshake.addText(sha1Hex(stream.getId() + password));
            Packet reply = stream.request(handshake, 10000);
            // Any other reply, such as a stream error, counts as a refused handshake.
            if (!"handshake".equals(reply.getLocalName()))
                throw new StreamException("handshake refused : " + reply);
        } catch (StreamException stEx) {
            GatewayLog.error("Component connection to " + host + ":" + port + " as "
                + componentJid + " failed : " + stEx);
            // Connected stays false, so the background loop tries again later.
            stream.removeStreamListener(this);
            stream.close();
            return;
        }
        // Stored before setConnected so listeners told CONNECTED can already use getConnection and
        // getAuthId.
        connection = stream;
        GatewayLog.info("Component connected : " + id + " , stream id " + stream.getId());
        setConnected(true);
    }

    private void setConnected(boolean value) {
        int oldState;
        synchronized (this) {
            // Only real transitions notify, so a repeated close report reaches listeners once.
            if (connected == value)
                return;
            oldState = connected ? ComponentListener.CONNECTED : ComponentListener.DISCONNECTED;
            connected = value;
        }
        int newState = value ? ComponentListener.CONNECTED : ComponentListener.DISCONNECTED;
        List copy;
        // A snapshot lets listeners run without locks held and register further listeners without
        // disturbing the iteration.
        synchronized (listeners) {
            copy = new ArrayList(listeners);
        }
        for (Iterator i = copy.iterator(); i.hasNext();) {
            ((ComponentListener) i.next()).sessionStateChanged(oldState, newState, getId());
        }
    }

    public void packetReceived(PacketEvent evt) {
        if (null != packetHandler)
            packetHandler.handleServerPacket(evt, getId());
    }

    public void streamClosed(Stream stream, StreamException cause) {
        // Closes of failed attempts or superseded streams are ignored.
        if (stream != connection)
            return;
        GatewayLog.warning("Component connection closed : " + id + ((null != cause) ? " : " + cause : ""));
        setConnected(false);
    }

    public void terminate() {
        // Set before closing, so the DISCONNECTED report that follows does not lead the loop to
        // reconnect.
        terminated = true;
        Stream stream = connection;
        if (null != stream)
            stream.close();
    }

    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    // the server's stream id
    public String getAuthId() {
        Stream stream = connection;
        return (null == stream) ? null : stream.getId();
    }

    public Stream getConnection() {
        return connection;
    }

    public DOMImporter getDOMImporter() {
        return importer;
    }

    public StreamDataFactory getDataFactory() {
        return dataFactory;
    }

    /**
     * The features offered to a new client of the domain: SASL PLAIN and iq:auth, the logins
     * the server takes over the component connection.
     */
    public StreamFeatureset getStreamFeatureset(String domain) {
        StreamFeatureset features = dataFactory.createFeatureset();
        StreamElement mechs = dataFactory.createElementNode(
            new NSI("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl"));
        StreamElement mech = dataFactory.createElementNode(new NSI("mechanism", null));
        mech.addText("PLAIN");
        mechs.add(mech);
        features.add(mechs);
        features.add(dataFactory.createElementNode(new NSI("auth", "http://jabber.org/features/iq-auth")));
        return features;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isTerminated() {
        return terminated;
    }

    private static String sha1Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, e.g.
                // byte 0x0a → "10a" → "0a".
                sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception ex) {
            // Checked exceptions from the digest or encoding lookup are rethrown unchecked.
            throw new IllegalStateException("SHA-1 : " + ex);
        }
    }
}
