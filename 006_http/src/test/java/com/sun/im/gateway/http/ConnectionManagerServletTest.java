/*
 * Drives the HTTP binding gateway end to end through GatewayFixture. Each test opens a session
 * with a Client and logs in a freshly registered user. It then checks what reaches a second user
 * connected straight to ejabberd through Direct, and what comes back in later polls. All tests
 * share one Jetty server and one IMServer started in setUp, so each test registers its own users
 * to keep their traffic apart. Timing matters: replies are expected within the WAIT seconds a poll
 * is held.
 */
package com.sun.im.gateway.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.Packet;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.sun.im.gateway.http.GatewayFixture.*;
import static org.junit.Assert.*;

/**
 * The gateway's jobs, through the servlet in Jetty, the IM server stand-in and ejabberd.
 */
public class ConnectionManagerServletTest {

    /**
     * start returns at once if another test class already started the fixture, so the order in
     * which test classes run does not matter.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        GatewayFixture.start();
    }

    /**
     * Builds the stanza by plain concatenation with no escaping, so to and body must not contain
     * quotes or markup.
     */
    private static String message(String to, String body) {
        return "<message to='" + to + "' type='chat'><body>" + body + "</body></message>";
    }

    @Test
    public void createsSessionOrRefusesUnknownHost() throws Exception {
        // The Client constructor posts the session creation request with rid 1000, and created
        // holds the status code, a space and the response body.
        String r = new Client().created;
        assertTrue(r, r.startsWith("200 <body"));
        String[] names = {"sid", "wait", "inactivity", "polling", "requests", "authid"};
        for (int i = 0; i < names.length; i++)
            assertNotNull(names[i], attr(r, names[i]));
        // The client asked for wait 10, but the response must carry the configured WAIT of 2.
        assertEquals(String.valueOf(WAIT), attr(r, "wait"));
        assertTrue(r, r.indexOf("<mechanism>PLAIN</mechanism>") > 0);

        // A creation request naming a domain absent from gw.domains is refused with 400 and
        // condition host-unknown.
        r = post(url, "<body rid='1' to='nohost.example' wait='10' xmlns='" + NS + "'/>");
        assertTrue(r, r.startsWith("400 <body type='terminate' condition='host-unknown'"));
    }

    @Test
    public void iqAuthLoginThenMessageAndReplyOnLaterPoll() throws Exception {
        String alice = newUser();
        final Direct bob = new Direct(newUser());
        Client c = new Client();
        String r = c.login(alice);
        assertTrue(r, r.indexOf("type='result'") > 0 && r.indexOf("to='" + alice + "@localhost/web'") > 0);

        // Multi-byte UTF-8 characters check that bytes and characters are kept apart on the way
        // through the gateway and back.
        String text = "gr\u00fc\u00dfe \u20ac";
        c.send(message(bob.jid, text));
        assertEquals(text, ((Message) bob.next("message", 5000)).getBody());
        // the reply comes while the next poll is held, within wait
        final Packet reply = packet(message(alice + "@localhost/web", "re: " + text));
        // Bob's reply is sent 700 ms later from another thread, so it arrives while the empty poll
        // below is already being held.
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(700);
                    bob.stream.send(reply);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        r = c.send("");
        // The held poll must return as soon as the reply arrives, well before the full WAIT
        // seconds run out.
        assertTrue(System.currentTimeMillis() - start < WAIT * 1000);
        // whole (a Content-Length in chars cut it short) and in jabber:client
        assertTrue(r, r.endsWith("<body>re: " + text + "</body></message></body>"));
        // The reply must name Bob's full jid with resource direct as its sender.
        assertTrue(r, r.indexOf("<message xmlns='jabber:client' from='" + bob.jid) > 0);
    }

    @Test
    public void saslLoginBindsAndReceives() throws Exception {
        String alice = newUser();
        Direct bob = new Direct(newUser());
        Client c = new Client();
        // SASL PLAIN credentials are an empty authorization id, the user name and the password,
        // separated by NUL characters and then Base64 encoded.
        String plain = Base64.getEncoder().encodeToString(("\0" + alice + "\0secret").getBytes("UTF-8"));
        String r = c.send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
        assertTrue(r, r.indexOf("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>") > 0);
        // After success, an empty poll must return the new stream features, which must offer
        // resource binding.
        r = c.send("");
        assertTrue(r, r.indexOf("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>") > 0);
        r = c.send("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>web</resource></bind></iq>");
        assertTrue(r, r.indexOf("id='b1'") > 0 && r.indexOf("<jid>" + alice + "@localhost/web</jid>") > 0);

        bob.stream.send(packet(message(alice + "@localhost/web", "hi")));
        // pollFor repeats empty polls for up to 5 s, since the message may arrive in any one of
        // them.
        r = c.pollFor("<body>hi</body>", 5000);
        assertTrue(r, r.indexOf("from='" + bob.jid + "'") > 0);
    }

    @Test
    public void handlesRidsInOrderAndResendsCachedReply() throws Exception {
        String alice = newUser();
        final Direct bob = new Direct(newUser());
        final Client c = new Client();
        c.login(alice);
        // login used rid, so rid+1 and rid+2 are the next two, and the thread sends rid+2 first.
        final long rid = c.rid;
        final String[] later = new String[1];
        Thread th = new Thread() {
            public void run() {
                try {
                    later[0] = c.send(rid + 2, message(bob.jid, "two"));
                } catch (Exception ex) {
                    later[0] = ex.toString();
                }
            }
        };
        th.start();
        // The 300 ms pause lets the rid+2 request reach the gateway first, so it must wait there
        // until rid+1 arrives, and Bob then sees "one" before "two".
        Thread.sleep(300);
        c.send(rid + 1, message(bob.jid, "one"));
        th.join();
        assertEquals("one", ((Message) bob.next("message", 5000)).getBody());
        assertEquals("two", ((Message) bob.next("message", 5000)).getBody());
        assertTrue(later[0], later[0].startsWith("200 "));
        // Resending rid+2 must return the identical cached response and must not deliver "two"
        // again, which the empty 500 ms wait below confirms.
        assertEquals(later[0], c.send(rid + 2, message(bob.jid, "two")));
        assertNull(bob.next("message", 500));
    }

    @Test
    public void terminateLogsOutAndEndedOrUnknownSidsGet404() throws Exception {
        String alice = newUser();
        Direct bob = new Direct(newUser());
        Client c = new Client();
        c.login(alice);
        // Directed presence gives Bob an available presence with no type, so that the logout later
        // sends him an unavailable one.
        c.send("<presence to='" + bob.jid + "'/>");
        assertNull(bob.next("presence", 5000).getAttributeValue("type"));

        // ++c.rid keeps the client's counter in step, so the following c.send uses the next rid on
        // the ended session.
        String r = post(url, "<body rid='" + (++c.rid) + "' sid='" + c.sid + "' type='terminate' xmlns='" + NS + "'/>");
        assertTrue(r, r.startsWith("200 "));
        Packet p = bob.next("presence", 5000);
        assertEquals(alice + "@localhost/web", p.getAttributeValue("from"));
        assertEquals("unavailable", p.getAttributeValue("type"));

        // The terminated sid now gets 404, and a sid that was never issued gets 404 with
        // item-not-found.
        assertTrue(c.send("").startsWith("404 "));
        r = post(url, "<body rid='5' sid='nosuchsid' xmlns='" + NS + "'/>");
        assertTrue(r, r.startsWith("404 <body type='terminate' condition='item-not-found'"));
        // A plain GET with no body is expected to fail with 500.
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(500, get.getResponseCode());
    }

    @Test
    public void idleSessionIsReaped() throws Exception {
        String alice = newUser();
        Direct bob = new Direct(newUser());
        Client c = new Client();
        c.login(alice);
        c.send("<presence to='" + bob.jid + "'/>");
        assertNull(bob.next("presence", 5000).getAttributeValue("type"));

        // inactivity 4 s, the reaper wakes every 2 s
        Packet p = bob.next("presence", 10000);
        assertEquals("unavailable", p.getAttributeValue("type"));
        assertTrue(c.send("").startsWith("404 "));
    }
}
