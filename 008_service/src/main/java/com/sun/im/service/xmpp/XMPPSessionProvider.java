package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.util.HostPort;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

/**
 * The provider of plain XMPP sessions: a TCP connection to the server (port 5222 unless the
 * server string names one), SASL PLAIN, resource binding. The keepalive interval in seconds is
 * read from the system property com.sun.im.service.xmpp.session.keepaliveinterval when a session
 * opens; 0 or none sends no keepalive.
 */
public class XMPPSessionProvider implements CollaborationSessionProvider {

    public static final String KEEPALIVE_PROPERTY =
            "com.sun.im.service.xmpp.session.keepaliveinterval";

    static final int DEFAULT_PORT = 5222;

    private static Logger _logger = Logger.getLogger("com.sun.im.service.xmpp");

    public XMPPSessionProvider() {
    }

    /**
     * @param server "host[:port]"
     * @param user user[@domain][/resource]; without a domain the server's host name is the domain
     */
    public CollaborationSession openSession(String server, String user, String password,
                                            CollaborationSessionListener listener)
            throws CollaborationException {
        long keepAlive = 0;
        try {
            // A missing property reads as "0". A value that is not a whole number is logged and
            // also leaves 0, so the session opens without keepalive rather than failing.
            keepAlive = Long.parseLong(System.getProperty(KEEPALIVE_PROPERTY, "0").trim());
        } catch (NumberFormatException e) {
            debug("Bad " + KEEPALIVE_PROPERTY + ": " + e.getMessage());
        }
        XMPPSession session = new XMPPSession(this, server, listener);
        session.login(user, password, keepAlive);
        return session;
    }

    /**
     * In-band registration (XEP-0077) of a new account on the server's own domain.
     */
    public void register(String server, RegistrationListener listener)
            throws CollaborationException {
        // Registration needs no listener and no login: the session only connects and sends the
        // XEP-0077 exchange.
        XMPPSession session = new XMPPSession(this, server, null);
        session.connect(null);
        try {
            session.register(null, listener, server);
        } finally {
            // This runs in finally, so the connection is closed even when registration throws.
            session.close();
        }
    }

    public void close() {
    }

    /**
     * The domain of a session on this server when the user names none: the server's host.
     */
    protected String getDomain(String server) {
        // Only the host is used; the port, given or the default 5222, plays no part in the domain.
        return new HostPort(server, DEFAULT_PORT).getHostName();
    }

    /**
     * Connects the session's stream to the server: a TCP connection here. The other providers
     * change only this (TLS, a proxy, HTTP binding); the session above it stays the same.
     * @param listener the session's listener (null when registering)
     * @return whether the connection is encrypted
     */
    protected boolean connect(Stream stream, String server, CollaborationSessionListener listener)
            throws IOException, StreamException, CollaborationException {
        stream.connect(connect(new HostPort(server, DEFAULT_PORT)));
        // A plain TCP connection, so never encrypted; subclasses that add TLS return true.
        return false;
    }

    /** A TCP connection to hp, given the session timeout. */
    static Socket connect(HostPort hp) throws IOException {
        Socket socket = new Socket();
        // Socket.connect takes the timeout in milliseconds as an int, hence the cast; 0 there
        // means no limit.
        socket.connect(new InetSocketAddress(hp.getHostName(), hp.getPort()),
                (int) XMPPSession._timeout);
        return socket;
    }

    static void debug(String msg) {
        _logger.fine(msg);
    }
}
