package com.sun.im.service.xmpp.httpbind;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.xmpp.XMPPSessionProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

/**
 * The provider of XMPP sessions over HTTP binding (XEP-0124, XEP-0206) through a connection
 * manager such as the HTTP gateway. The server string is the manager's URL; its query may
 * carry to=domain (else the URL's host is the domain) and proxytype=http|https|socks with
 * proxyhostport=host:port for a proxy between the two. Other query parameters are ignored;
 * the requests go to the URL without its query. An https URL counts as an encrypted
 * connection (the Java trust store checks the certificate).
 */
public class HTTPBindSessionProvider extends XMPPSessionProvider {

    public HTTPBindSessionProvider() {
    }

    /**
     * The to= parameter names the domain, otherwise the URL's host does; a server string that is
     * not a URL is itself taken as the domain.
     */
    protected String getDomain(String server) {
        try {
            return getParameter(server, "to", new URL(server).getHost());
        } catch (MalformedURLException e) {
            return server;
        }
    }

    protected boolean connect(Stream stream, String server, CollaborationSessionListener listener)
            throws IOException, StreamException, CollaborationException {
        URL url = new URL(server);
        Proxy proxy = null;
        String type = getParameter(server, "proxytype", null);
        if (type != null) {
            // With no proxyhostport the host is empty. The default port is 1080 for socks and 80
            // for every other proxy type.
            HostPort hp = new HostPort(getParameter(server, "proxyhostport", ""),
                    "socks".equals(type) ? 1080 : 80);
            // Any proxytype other than socks, https included, gets an HTTP proxy.
            proxy = new Proxy("socks".equals(type) ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                    new InetSocketAddress(hp.getHostName(), hp.getPort()));
        }
        // The URL is rebuilt from protocol, host, port and path so that the query never reaches
        // the connection manager. A port of -1 (none given) keeps the protocol's default.
        HTTPBindConnection c = new HTTPBindConnection(new URL(url.getProtocol(), url.getHost(),
                url.getPort(), url.getPath()), proxy);
        stream.connect(c.getInputStream(), c.getOutputStream());
        // Only https is reported as encrypted.
        return "https".equals(url.getProtocol());
    }

    /** A parameter of the URL's query, or def. */
    static String getParameter(String server, String name, String def) {
        int query = server.indexOf('?');
        String[] pairs = server.substring(query + 1).split("&");
        // Without a '?' the substring is the whole server string; the query >= 0 guard keeps its
        // pieces from being read as parameters.
        for (int i = 0; query >= 0 && i < pairs.length; i++) {
            // The first match wins, and the '=' keeps "to" from matching a name like "top".
            if (pairs[i].startsWith(name + "=")) {
                try {
                    return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return def;
                }
            }
        }
        return def;
    }
}
