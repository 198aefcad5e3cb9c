/*
 * Tests news channels against the local server with two freshly registered users: one creates a
 * channel and publishes into it, while the other finds, subscribes to, reads and finally publishes
 * into it. The second user's subscription is then checked from a second login of that user. The
 * owner's message adds, replacements and removals are matched, in order, against the text lines
 * the subscriber's Heard listener returns. The test ends by raising the reader's privilege,
 * leaving and closing the channel. Each step depends on the channel state left by the step before
 * it.
 */
package com.sun.im.service.xmpp;

import static com.sun.im.service.xmpp.XMPPSessionTest.*;
import static org.junit.Assert.*;

import com.sun.im.service.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * News channels against the ejabberd on 127.0.0.1:5222.
 */
public class XMPPNewsTest {

    /**
     * Maps a collection of channels to their destinations so membership can be tested by id; every
     * element must be a NewsChannel or the cast fails.
     */
    static List destinations(Collection c) {
        List l = new ArrayList();
        for (Iterator i = c.iterator(); i.hasNext(); ) {
            l.add(((NewsChannel) i.next()).getDestination());
        }
        return l;
    }

    @Test
    public void channels() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        NewsService na = sa.getNewsService();
        // The base-36 nanosecond suffix makes the channel id new on each run, so leftovers on the
        // server from earlier runs cannot clash with it.
        String id = "n" + Long.toString(System.nanoTime(), 36);
        // The 2 passed here is what the reader later sees from getPrivilege, before the owner
        // grants more.
        NewsChannel ch = na.newNewsChannel(id, null, 2);
        try {
            // Creating a second channel with the same id must raise ConflictException whatever
            // privilege is passed.
            na.newNewsChannel(id, null, 4);
            fail();
        } catch (ConflictException e) {
        }
        ch.setDisplayName("Daily");
        ch.save();
        Message first = XMPPConferenceTest.message(ch, "first");
        ch.addMessage(first);

        NewsSession nb = (NewsSession) sb.accessService("news");
        assertTrue(destinations(nb.listNewsChannels()).contains(id));
        // The owner's own privilege is 16 (checked below), so listing with 16 includes the
        // channel, while the reader, holding only 2, does not get it back.
        assertTrue(destinations(na.listNewsChannels(16)).contains(id));
        assertFalse(destinations(nb.listNewsChannels(16)).contains(id));
        // The lower-case pattern finds the channel whose display name is "Daily", so the lookup is
        // expected to ignore case.
        NewsChannel cb = (NewsChannel) nb.listNewsChannels("dail*").iterator().next();
        assertEquals(id, cb.getDestination());
        assertEquals("Daily", cb.getDisplayName());
        assertEquals(2, cb.getPrivilege());
        Heard hb = new Heard();
        cb.subscribe(hb);
        // Subscribing replays what the channel already holds, so the first message is heard at
        // once as "added", with its publisher.
        assertEquals("added " + a + " first", hb.next());
        assertEquals(id, ((NewsChannel) nb.getSubscribedNewsChannels().iterator().next())
                .getDestination());
        XMPPSession sb2 = (XMPPSession) new CollaborationSessionFactory(PROVIDER).getSession(
                "localhost", b + "/other", "secret", new Login());
        Heard h2 = new Heard(); // at login, the channel's listener gets what it holds
        ((NewsChannel) sb2.getNewsService().getSubscribedNewsChannels().iterator().next())
                .setListener(h2);
        assertEquals("added " + a + " first", h2.next());
        sb2.logout();

        // At this point the reader still holds privilege 2, which the server refuses for
        // publishing with the error text "forbidden".
        try {
            cb.addMessage(XMPPConferenceTest.message(cb, "mine"));
            fail(); // a reader may not publish
        } catch (CollaborationException e) {
            assertEquals("forbidden", e.getMessage());
        }
        Message second = XMPPConferenceTest.message(ch, "second");
        ch.addMessage(second);
        assertEquals("added " + a + " second", hb.next());
        second.getParts()[0].setContent("second!");
        // Adding a message whose id is already in the channel is reported to subscribers as
        // "modified" with the new content, not as a second "added".
        ch.addMessage(second);
        assertEquals("modified " + second.getMessageId() + " second!", hb.next());
        ch.removeMessage(second.getMessageId());
        assertEquals("removed " + second.getMessageId(), hb.next());

        Map p = ch.listPrivileges();
        assertEquals(new Integer(16), p.get(a));
        // Privileges are written back as the whole map; putting 4 for the reader is what lets the
        // addMessage below succeed.
        p.put(b, new Integer(4));
        ch.setPrivileges(p);
        assertEquals(4, cb.getPrivilege());
        cb.addMessage(XMPPConferenceTest.message(cb, "mine"));
        assertEquals("added " + b + " mine", hb.next());

        // Leaving empties the reader's subscriptions; closing removes the channel from the owner's
        // listing as well.
        cb.leave();
        assertTrue(nb.getSubscribedNewsChannels().isEmpty());
        ch.close();
        assertFalse(destinations(na.listNewsChannels()).contains(id));
        sa.logout();
        sb.logout();
    }
}
