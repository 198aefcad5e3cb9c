/*
 * Logs in through the other session providers against local services. The secure provider runs
 * over TLS with a certificate prompt, the proxy provider goes through an HTTP and a SOCKS proxy,
 * and the HTTP-binding provider goes through the gateway. Over the gateway, a message is exchanged
 * both ways with a plain session. The Dialog login callback records the certificate chain it is
 * shown and whether the handshake finished, and its flags decide the answers the provider
 * receives.
 */
package com.sun.im.service.xmpp;

import static org.junit.Assert.*;

import com.sun.im.service.*;
import com.sun.im.service.xmpp.XMPPSessionTest.Events;
import com.sun.im.service.xmpp.httpbind.HTTPBindSessionProvider;

import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * The other ways in, against the services .ci/run starts (README): ejabberd's TLS port 5223,
 * tinyproxy on 127.0.0.1:18888, dante on 127.0.0.1:11080 and the HTTP gateway on 127.0.0.1:8080
 * with its IM server stand-in.
 */
public class ProvidersTest {

    /**
     * The to parameter sets the XMPP domain to localhost, while the requests go to the URL without
     * its query.
     */
    static final String GATEWAY = "http://127.0.0.1:8080/httpbind?to=localhost";

    /** The login dialog: SSL on or off; accepts the certificate or not. */
    static class Dialog extends XMPPSessionTest.Login {
        boolean ssl, accept = true, secured;
        X509Certificate[] shown;

        /**
         * Returning false refuses the chain; the test then expects CertificateRejectedException
         * and no authentication.
         */
        public boolean onX509Certificate(X509Certificate[] chain) {
            shown = chain;
            return accept;
        }

        /**
         * With ssl set, the provider is told not to fall back to an unencrypted connection.
         */
        public boolean continueInClear() {
            return !ssl;
        }

        public void securityHandshakeComplete() {
            secured = true;
        }
    }

    @Test
    public void sslLoginAsksAboutTheCertificate() throws Exception {
        String user = XMPPSessionTest.newUser();
        CollaborationSessionFactory f = new CollaborationSessionFactory(
                "com.sun.im.service.xmpp.XMPPSecureSessionProvider");
        Dialog d = new Dialog();
        d.ssl = true;
        f.getSession("localhost", user, "secret", d).logout();
        // The subject of the first certificate shows that the chain shown to the dialog is the
        // server's own.
        assertEquals("CN=localhost", d.shown[0].getSubjectX500Principal().getName());
        assertTrue(d.secured && d.authenticated);

        d.accept = false;
        d.authenticated = false;
        try {
            f.getSession("localhost", user, "secret", d);
            fail();
        } catch (CertificateRejectedException e) {
        }
        assertFalse(d.authenticated);
        try {
            // The plain provider, given a dialog that refuses the clear connection, must throw
            // instead of logging in.
            new XMPPSessionProvider().openSession("localhost", user, "secret", d);
            fail("no SSL and no continuing in clear");
        } catch (CollaborationException e) {
        }
    }

    @Test
    public void proxyLogins() throws Exception {
        String user = XMPPSessionTest.newUser();
        // Each server string puts the proxy in the URL and the XMPP service in its query; only the
        // third asks for SSL, so only that login should show a certificate.
        String[] servers = {"http://127.0.0.1:18888?service=localhost&keepalive=110",
                "socks://127.0.0.1:11080?service=localhost",
                "socks://127.0.0.1:11080?service=localhost&usessl=true"};
        for (int i = 0; i < servers.length; i++) {
            Dialog d = new Dialog();
            d.ssl = i == 2;
            CollaborationSession s = new ProxySessionProvider().openSession(servers[i],
                    user + "/p" + i, "secret", d);
            // The server string serves as the failure message to name the proxy that broke; each
            // login uses its own resource /p0 to /p2, yet the UID is the bare user.
            assertEquals(servers[i], user, s.getPrincipal().getUID());
            assertEquals(i == 2, d.shown != null);
            s.logout();
        }
        try {
            // A service port that the proxy will not tunnel to must surface the proxy's 403 in the
            // exception text.
            new ProxySessionProvider().openSession("http://127.0.0.1:18888?service=localhost:5275",
                    user, "secret", new Dialog());
            fail("tinyproxy tunnels to 5222 and 5223 only");
        } catch (CollaborationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("403") > 0);
        }
    }

    @Test
    public void gatewayLoginAndChat() throws Exception {
        String a = XMPPSessionTest.newUser(), b = XMPPSessionTest.newUser();
        XMPPSession sb = XMPPSessionTest.online(b);
        Events ea = new Events(), eb = new Events();
        sb.getNotificationService().initialize(eb);
        // The resource /web is kept, and the other session sees it in the originator of the
        // received message.
        CollaborationSession sa = new HTTPBindSessionProvider().openSession(GATEWAY, a + "/web",
                "secret", new Dialog());
        sa.getPresenceService().publish(XMPPSessionTest.presence(a, PresenceService.OPEN, null));
        sa.getNotificationService().initialize(ea);
        Message m = sa.getNotificationService().createMessage(b);
        MessagePart part = m.newPart();
        part.setContent("hello from the web");
        m.addPart(part);
        sa.getNotificationService().sendMessage(m);
        Message r = (Message) eb.next();
        assertEquals(a + "/web", r.getOriginator());
        Message reply = sb.getNotificationService().createMessage();
        part = reply.newPart();
        part.setContent("hello from ejabberd");
        reply.addPart(part);
        // The reply travels back through the gateway and arrives in the web session's events.
        r.sendReply(reply);
        assertEquals("hello from ejabberd", ((Message) ea.next()).getParts()[0].getContent());
        sa.logout();
        sb.logout();

        // Appending the proxy parameters to the gateway URL makes the provider reach the gateway
        // through the HTTP proxy; proxyhostport gives an explicit port, so the default of 80 is
        // not used.
        sa = new HTTPBindSessionProvider().openSession(GATEWAY
                + "&proxytype=http&proxyhostport=127.0.0.1:18888", a, "secret", new Dialog());
        sa.logout();
    }
}
