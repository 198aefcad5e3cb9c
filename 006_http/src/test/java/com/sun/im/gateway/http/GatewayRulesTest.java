package com.sun.im.gateway.http;

import com.sun.im.gateway.http.servlet.ClusterSIDGenerator;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import static com.sun.im.gateway.http.GatewayFixture.*;
import static org.junit.Assert.*;

/**
 * The rules the gateway's jobs rest on: the rid window, the hold and requests limits, session
 * ids and the ids that carry them, and the choice of login handler.
 */
public class GatewayRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        GatewayFixture.start();
    }

    @Test
    public void ridBeyondRequestWindowEndsSession() throws Exception {
        Client c = new Client();
        // rid+3 is beyond the window of requests=2 and ends the session. The in-window rid+1 that
        // follows then also gets 404.
        assertTrue(c.send(c.rid + 3, "").startsWith("404 "));
        assertTrue(c.send(c.rid + 1, "").startsWith("404 "));
    }

    @Test
    public void holdIsCappedByConfiguredHoldAndRequestsExceedHold() throws Exception {
        // httpbind.hold=1 and httpbind.requests=2 in the configuration: a client asking for
        // hold 5 gets hold 1, so requests stays 2 (with the cap left at 10 it would be 6)
        String r = post(url, "<body rid='7' to='localhost' wait='10' hold='5' xmlns='" + NS + "'/>");
        assertEquals(r, "2", attr(r, "requests"));
    }

    @Test
    public void sessionIdsAndFudgedIds() {
        // Two generators must not repeat a sid, and a plain sid must hold no '#', the separator
        // between node prefix and sid in cluster sids.
        String sid = new SimpleSIDGenerator().generateSID();
        assertFalse(sid.equals(new SimpleSIDGenerator().generateSID()));
        assertEquals(-1, sid.indexOf('#'));

        ClusterSIDGenerator gen = new ClusterSIDGenerator();
        gen.setServerPrefix("http://127.0.0.1:8080/httpbind");
        String csid = gen.generateSID();
        assertEquals("http://127.0.0.1:8080/httpbind", gen.retrievePrefix(csid));

        // The stanza id and the sid travel together in one id. Both come back intact even with ':'
        // and '#' in the stanza id.
        String id = GatewayUtil.fudgeId("a:1#b", csid);
        assertEquals(csid, GatewayUtil.getSidFromId(id));
        assertEquals("a:1#b", GatewayUtil.unfudgeId(id));
        // A null stanza id round-trips as null yet still carries the sid.
        assertNull(GatewayUtil.unfudgeId(GatewayUtil.fudgeId(null, sid)));
        assertEquals(sid, GatewayUtil.getSidFromId(GatewayUtil.fudgeId(null, sid)));
        // An id that fudgeId did not make comes back unchanged and yields no sid.
        assertEquals("gw$9:x", GatewayUtil.unfudgeId("gw$9:x"));
        assertNull(GatewayUtil.getSidFromId("plain"));
    }

    private static Element body(String children) throws Exception {
        return GatewayUtil.parseXMLInput(new ByteArrayInputStream(
            ("<body xmlns='" + NS + "'>" + children + "</body>").getBytes("UTF-8")));
    }

    @Test
    public void loginHandlerFollowsFirstElement() throws Exception {
        // The handler follows the first child: jabber:iq:auth gives SimpleAuthHandler, SASL auth
        // gives SaslAuthHandler, and anything else gives null.
        HTTPBindSession s = new HTTPBindSession(1);
        assertTrue(s.createAuthHandler(body("<iq type='get'><query xmlns='jabber:iq:auth'/></iq>"))
            instanceof SimpleAuthHandler);
        assertTrue(s.createAuthHandler(body("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'/>"))
            instanceof SaslAuthHandler);
        assertNull(s.createAuthHandler(body("<message to='a@localhost'/>")));

        // a session whose first request is neither login nor registration is ended
        Client c = new Client();
        // The refusal ends the session, so the next poll gets 404.
        assertTrue(c.send("<message to='a@localhost'><body>x</body></message>").startsWith("400 "));
        assertTrue(c.send("").startsWith("404 "));
    }
}
