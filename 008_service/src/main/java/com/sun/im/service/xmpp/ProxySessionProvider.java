/*
 * Opens an XMPP session whose socket first passes through an HTTP CONNECT or SOCKS 5 proxy named
 * by a URL-like server string. openSession reads keepalive and hands the string to
 * XMPPSession.login. connect then takes the proxy, service and credentials from the same string
 * with getParameter and asks the proxy for a tunnel to the service with tunnel or socks. It gives
 * the raw socket, wrapped in TLS when usessl=true, to the stream. The handshake runs under the
 * session timeout, which is removed before the XMPP stream takes over.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.util.HostPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

/**
 * The provider of XMPP sessions through a proxy. The server string names the proxy and the
 * XMPP server behind it:
 * <pre>type://proxyhost[:port]?service=host[:port][&amp;authname=..&amp;password=..][&amp;usessl=true][&amp;keepalive=seconds]</pre>
 * type http or https is an HTTP CONNECT tunnel (proxy port 80 unless named), socks is SOCKS 5
 * (port 1080). With usessl the session runs TLS through the tunnel as XMPPSecureSessionProvider
 * does (service port 5223 then, else 5222). keepalive takes the place of the system property.
 */
public class ProxySessionProvider extends XMPPSessionProvider {

    public ProxySessionProvider() {
    }

    public CollaborationSession openSession(String server, String user, String password,
                                            CollaborationSessionListener listener)
            throws CollaborationException {
        long keepAlive = 0;
        try {
            // A missing keepalive gives "0"; a value that is not a number is logged and leaves 0,
            // so the login goes on.
            keepAlive = Long.parseLong(getParameter(server, "keepalive", "0"));
        } catch (NumberFormatException e) {
            debug("Bad keepalive in " + server);
        }
        XMPPSession session = new XMPPSession(this, server, listener);
        session.login(user, password, keepAlive);
        return session;
    }

    protected String getDomain(String server) {
        return new HostPort(getParameter(server, "service", ""), DEFAULT_PORT).getHostName();
    }

    protected boolean connect(Stream stream, String server, CollaborationSessionListener listener)
            throws IOException, StreamException, CollaborationException {
        int scheme = server.indexOf("://");
        int query = server.indexOf('?');
        String type = (scheme < 0) ? "" : server.substring(0, scheme).toLowerCase();
        boolean socks = "socks".equals(type);
        if (query < scheme || !(socks || "http".equals(type) || "https".equals(type))) {
            throw new CollaborationException("Not a proxy address: " + server);
        }
        HostPort proxy = new HostPort(server.substring(scheme + 3, query), socks ? 1080 : 80);
        boolean ssl = "true".equals(getParameter(server, "usessl", null));
        HostPort service = new HostPort(getParameter(server, "service", ""),
                ssl ? XMPPSecureSessionProvider.DEFAULT_SECURE_PORT : DEFAULT_PORT);
        String user = getParameter(server, "authname", null);
        String password = getParameter(server, "password", "");
        Socket socket = connect(proxy);
        try {
            // The handshake reads are bounded so a silent proxy fails the login instead of
            // hanging; 0 afterwards lets the idle XMPP stream wait without limit.
            socket.setSoTimeout((int) XMPPSession._timeout);
            if (socks) {
                socks(socket, service, user, password);
            } else {
                tunnel(socket, service, user, password);
            }
            socket.setSoTimeout(0);
        } catch (IOException e) {
            // A failed handshake closes the socket before the error goes up.
            socket.close();
            throw e;
        }
        // TLS names the service host, not the proxy, since the tunnel ends at the service.
        stream.connect(ssl ? XMPPSecureSessionProvider.secure(socket, service.getHostName(),
                listener) : socket);
        return ssl;
    }

    /** A parameter of the server string's query, or def. */
    static String getParameter(String server, String name, String def) {
        int query = server.indexOf('?');
        String[] pairs = server.substring(query + 1).split("&");
        for (int i = 0; query >= 0 && i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return pairs[i].substring(name.length() + 1);
            }
        }
        return def;
    }

    /** HTTP CONNECT to the service. */
    private static void tunnel(Socket s, HostPort to, String user, String password)
            throws IOException {
        // For service chat.host:5222 this sends "CONNECT chat.host:5222 HTTP/1.1", a Host header
        // with the same target, an optional Basic Proxy-Authorization of base64("user:password"),
        // then a blank line.
        String target = to.getHostName() + ":" + to.getPort();
        StringBuffer sb = new StringBuffer("CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                + "\r\n");
        if (user != null) {
            sb.append("Proxy-Authorization: Basic ").append(java.util.Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes("UTF-8"))).append("\r\n");
        }
        OutputStream out = s.getOutputStream();
        out.write(sb.append("\r\n").toString().getBytes("UTF-8"));
        out.flush();
        InputStream in = s.getInputStream();
        // The status line is kept; header lines are dropped up to the blank line, after which the
        // socket carries the tunnelled bytes.
        String status = readLine(in);
        while (readLine(in).length() > 0) {
            // headers
        }
        // Any HTTP/1.x 2xx passes, e.g. "HTTP/1.1 200 Connection established"; "HTTP/1.0 407 Proxy
        // Authentication Required" throws.
        if (!status.matches("HTTP/1\\.\\d 2\\d\\d.*")) {
            throw new IOException("The proxy refused " + target + ": " + status);
        }
    }

    /**
     * Reads one byte at a time from the raw stream so no byte past the proxy's answer is taken
     * before the XMPP stream gets it. Each byte becomes one char and "\r" is dropped, so CRLF and
     * bare LF both work; end of stream before "\n" throws.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("The proxy closed the connection");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /** SOCKS 5 (RFC 1928), with user name and password (RFC 1929) when a user is given. */
    private static void socks(Socket s, HostPort to, String user, String password)
            throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Greeting: version 5, the count of methods, then method 0 (none) alone, or 0 and 2 (user
        // name and password) when a user is given.
        out.write((user == null) ? new byte[] {5, 1, 0} : new byte[] {5, 2, 0, 2});
        out.flush();
        int version = in.readUnsignedByte();
        int method = in.readUnsignedByte();
        // The proxy must answer version 5 with method 0, or with 2 only when a user was offered.
        if (version != 5 || (method != 0 && (method != 2 || user == null))) {
            throw new IOException("No SOCKS 5 method in common with the proxy");
        }
        if (method == 2) {
            byte[] u = user.getBytes("UTF-8");
            byte[] p = password.getBytes("UTF-8");
            // Version 1, then user and password each after a one-byte length; the proxy's first
            // reply byte is skipped and status 0 means accepted.
            out.write(1);
            out.write(u.length);
            out.write(u);
            out.write(p.length);
            out.write(p);
            out.flush();
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) {
                throw new IOException("The SOCKS proxy refused the user " + user);
            }
        }
        byte[] host = to.getHostName().getBytes("UTF-8");
        // CONNECT by domain name (address type 3, length byte, name), then the port as two
        // big-endian bytes, so the proxy resolves the name.
        out.write(new byte[] {5, 1, 0, 3, (byte) host.length});
        out.write(host);
        out.writeShort(to.getPort());
        out.flush();
        // The version byte is skipped; any reply code but 0 is reported by number.
        in.readUnsignedByte();
        int reply = in.readUnsignedByte();
        if (reply != 0) {
            throw new IOException("The SOCKS proxy refused " + to.getHostName() + ":"
                    + to.getPort() + " (" + reply + ")");
        }
        // Skips the reserved byte, then reads and drops the bound address: 4 bytes for type 1, 16
        // for type 4, else a length byte and that many, plus 2 port bytes each time; type 1 reads
        // 6.
        in.readUnsignedByte();
        int type = in.readUnsignedByte();
        in.readFully(new byte[((type == 1) ? 4 : (type == 4) ? 16 : in.readUnsignedByte()) + 2]);
    }
}
