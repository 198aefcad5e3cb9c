/*
 * Exercises conferences and news channels against a live XMPP server. It covers private rooms with
 * invitations, typing and leaving, and public rooms with listing, properties, privileges and
 * closing. It also covers moderated messages, access through the session classes, and the pure
 * mappings between privilege numbers and affiliations, roles and typing states. Each participant
 * gets a Heard whose lines are taken with next, so the assertions must follow the order in which
 * each listener receives events. Users come from newUser and log in through online.
 */
package com.sun.im.service.xmpp;

import static com.sun.im.service.xmpp.XMPPSessionTest.*;
import static org.junit.Assert.*;

import com.sun.im.service.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Rooms, moderation and the session classes against the ejabberd on 127.0.0.1:5222.
 */
public class XMPPConferenceTest {

    /**
     * Builds a one-part HTML message from the given room; the tests later compare the text of that
     * part.
     */
    static Message message(Conference c, String text) throws Exception {
        Message m = c.createMessage();
        MessagePart p = m.newPart();
        p.setContent(text, "text/html");
        m.addPart(p);
        return m;
    }

    /**
     * Encodes the nanosecond clock in base 36 so that each call gives a fresh room name and runs
     * do not meet existing rooms.
     */
    static String room() {
        return "r" + Long.toString(System.nanoTime(), 36);
    }

    /**
     * Matches by destination, not by object identity.
     */
    static boolean listed(Conference[] l, Conference c) {
        for (int i = 0; i < l.length; i++) {
            if (l[i].getDestination().equals(c.getDestination())) return true;
        }
        return false;
    }

    @Test
    public void privateRoomInvitesTypingMessages() throws Exception {
        String a = newUser(), b = newUser(), c = newUser();
        XMPPSession sa = online(a), sb = online(b), sc = online(c);
        Heard ha = new Heard(), hb = new Heard(), hc = new Heard();
        sb.getConferenceService().initialize(hb);
        sc.getConferenceService().initialize(hc);
        // A conference set up with a listener is private, and the creator first hears its own join
        // with code 12.
        Conference chat = sa.getConferenceService().setupConference(ha, 16);
        assertFalse(chat.isPublic());
        assertEquals("12 " + a, ha.next());
        // b and c each hear the invite with the room and its text, and the invite keeps the
        // sender's full address with the /test resource.
        chat.invite(4, new String[] {b, c}, message(chat, "come in"), ha);
        assertEquals("invite " + chat.getDestination() + " come in", hb.next());
        assertEquals("invite " + chat.getDestination() + " come in", hc.next());
        assertEquals(a + "/test", hb.invite.getOriginator());
        hb.invite.rsvp(true);
        // b's listener first gets a 99 line for a and then its own join, while a hears b's join
        // and then the accepted rsvp.
        hb.invited.join(hb);
        assertEquals("99 " + a, hb.next());
        assertEquals("12 " + b, hb.next());
        assertEquals("12 " + b, ha.next());
        assertEquals("rsvp " + b + " true", ha.next());
        hc.invite.rsvp(false);
        assertEquals("rsvp " + c + " false", ha.next());
        // c declined and never joined, so only a and b are participants.
        assertEquals(2, chat.getParticipants().size());

        // The typing lines use 9 and 10, matching what typingEvent gives for composing and paused
        // in rules below.
        hb.invited.setTyping(true);
        assertEquals("9 " + b, ha.next());
        hb.invited.setTyping(false);
        assertEquals("10 " + b, ha.next());
        hb.invited.addMessage(message(hb.invited, "hi"));
        assertEquals("added " + b + " hi", ha.next());
        hb.invited.leave();
        assertEquals("11 " + b, ha.next());
        chat.leave();
        sa.logout();
        sb.logout();
        sc.logout();
    }

    @Test
    public void publicRoomPrivilegesProperties() throws Exception {
        String a = newUser(), b = newUser(), c = newUser();
        XMPPSession sa = online(a), sb = online(b), sc = online(c);
        ConferenceService ca = sa.getConferenceService();
        String name = room();
        // A room that does not exist yet comes back as null, not as an exception.
        assertNull(ca.getPublicConference(name + "@conference.localhost"));
        Conference pub = ca.setupPublicConference(name, null, 2);
        try {
            // Setting up a second room under the same name must fail with ConflictException.
            ca.setupPublicConference(name, null, 4);
            fail();
        } catch (ConflictException e) {
        }
        assertTrue(listed(ca.listConference(16), pub));
        // The room appears in its owner's listing but not in another user's.
        assertFalse(listed(sb.getConferenceService().listConference(16), pub));
        pub.setDisplayName("Lobby");
        pub.setProperty("muc#roomconfig_changesubject", "0");
        pub.save();
        Conference pb = sb.getConferenceService().getPublicConference(pub.getDestination());
        assertTrue(pb.isPublic());
        assertEquals("Lobby", pb.getDisplayName());
        // The privilege 2 given at setup comes back as the default for another user; rules below
        // maps 2 to the affiliation none.
        assertEquals(2, pb.getPrivilege());
        assertEquals("0", ca.getPublicConference(pub.getDestination())
                .getProperty("muc#roomconfig_changesubject"));

        // the server keeps a reader from speaking until he may write
        Heard hb = new Heard();
        pb.join(hb);
        assertEquals("12 " + b, hb.next());
        pb.addMessage(message(pb, "hi"));
        // With privilege 2, b's message is refused, and the listener gets an error line instead of
        // an added one.
        assertEquals("error forbidden", hb.next());
        Map p = pub.listPrivileges();
        assertEquals(new Integer(16), p.get(a));
        // Raising b to 4 lets b speak, and setting c to 1, which toAffiliation maps to outcast,
        // keeps c out with forbidden.
        p.put(b, new Integer(4));
        p.put(c, new Integer(1));
        pub.setPrivileges(p);
        // b hears a 20 line for the change before the next message gets through.
        assertEquals("20 " + b, hb.next());
        assertEquals(4, pb.getPrivilege());
        pb.addMessage(message(pb, "hi"));
        assertEquals("added " + b + " hi", hb.next());
        try {
            sc.getConferenceService().getPublicConference(pub.getDestination()).join(new Heard());
            fail();
        } catch (CollaborationException e) {
            assertEquals("forbidden", e.getMessage());
        }
        pub.close();
        // Closing is heard by the remaining occupant and removes the room, so a lookup afterwards
        // gives null.
        assertEquals("30 " + b, hb.next());
        assertNull(ca.getPublicConference(pub.getDestination()));
        sa.logout();
        sb.logout();
        sc.logout();
    }

    @Test
    public void moderatedRoom() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        Heard ha = new Heard(), hb = new Heard();
        // The default privilege 2 leaves b a reader, so b can neither send a moderated message
        // before there is a moderator nor turn moderation on.
        Conference ra = sa.getConferenceService().setupPublicConference(room(), ha, 2);
        assertEquals("12 " + a, ha.next());
        Conference rb = sb.getConferenceService().getPublicConference(ra.getDestination());
        rb.join(hb);
        assertEquals("99 " + a, hb.next());
        assertEquals("12 " + b, hb.next());
        assertEquals("12 " + b, ha.next());
        try {
            rb.addModeratedMessage(message(rb, "why?"), 32, null);
            fail(); // no moderator yet
        } catch (CollaborationException e) {
        }
        try {
            rb.moderate(true);
            fail(); // a reader is no moderator
        } catch (CollaborationException e) {
        }
        // Only the owner's call succeeds, and both occupants hear the change.
        ra.moderate(true);
        assertEquals("32 " + a, ha.next());
        assertEquals("32 " + a, hb.next());

        // b's question reaches moderator a only as a status line, and ha.last keeps the message so
        // a can answer it.
        rb.addModeratedMessage(message(rb, "why?"), 32, null);
        assertEquals("status 32 null why?", ha.next());
        Message q = ha.last;
        assertEquals(b, Heard.uid(q));
        // Statuses 34 and 36 reach b with their reasons; after 36 both listeners also get a
        // moderated line with the question.
        ra.addModeratedMessage(q, 34, "wait");
        assertEquals("status 34 wait why?", hb.next());
        ra.addModeratedMessage(q, 36, "ok");
        assertEquals("status 36 ok why?", hb.next());
        assertEquals("moderated " + b + " why?", hb.next());
        assertEquals("moderated " + b + " why?", ha.next());
        // Editing the kept message before sending 38 carries the new text, and 40 follows with the
        // reason no.
        q.getParts()[0].setContent("why not?");
        ra.addModeratedMessage(q, 38, "edited");
        assertEquals("status 38 edited why not?", hb.next());
        ra.addModeratedMessage(q, 40, "no");
        assertEquals("status 40 no why not?", hb.next());
        try {
            // Status 33 is refused for a message, although it is the code heard when moderation is
            // turned off below.
            ra.addModeratedMessage(q, 33, null);
            fail();
        } catch (CollaborationException e) {
        }
        ra.moderate(false);
        assertEquals("33 " + a, hb.next());
        ra.close();
        sa.logout();
        sb.logout();
    }

    @Test
    public void sessions() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        // accessService hands out the session types by name: conference, news, notification and
        // personalstore.
        ConferenceSession cs = (ConferenceSession) sa.accessService("conference");
        Conference room = cs.setupPublicConference(room(), null, 4);
        // The room is also saved in the personal store as a conference entry with its address.
        PersonalConference pc = (PersonalConference) cs.getPersonalStoreService()
                .createEntry("conference", room.getDestination());
        pc.setAddress(room.getDestination());
        pc.save();
        List dests = new ArrayList();
        for (Iterator i = cs.listPublicConferences("localhost").iterator(); i.hasNext(); ) {
            dests.add(((Conference) i.next()).getDestination());
        }
        assertTrue(dests.contains(room.getDestination()));

        ConferenceSession csb = (ConferenceSession) sb.accessService("conference");
        Heard hb = new Heard();
        // With a session listener set instead of an initialized service, the invite still reaches
        // b, even though it is sent with no listener.
        csb.setSessionListener(hb);
        room.invite(4, new String[] {b}, message(room, "join us"), null);
        assertEquals("invite " + room.getDestination() + " join us", hb.next());
        room.close();

        NewsSession ns = (NewsSession) sa.accessService("news");
        String id = room();
        // A news channel's id is listed back as its destination, and once the channel is closed,
        // the listing for that id is empty.
        NewsChannel ch = ns.newNewsChannel(id, null, 2);
        assertEquals(id, ((NewsChannel) ns.listNewsChannels(id).iterator().next())
                .getDestination());
        ch.close();
        assertTrue(ns.listNewsChannels(id).isEmpty());
        assertTrue(sa.accessService("notification") instanceof NotificationSession);
        assertTrue(sa.accessService("personalstore") instanceof PersonalStoreSession);
        sa.logout();
        sb.logout();
    }

    @Test
    public void rules() {
        // The affiliation decides the privilege first; only for none does the role matter, with
        // visitor giving 2 and participant 4, and null for both gives 0.
        assertEquals(16, XMPPConference.toPrivilege("admin", "moderator"));
        assertEquals(4, XMPPConference.toPrivilege("member", "visitor"));
        assertEquals(2, XMPPConference.toPrivilege("none", "visitor"));
        assertEquals(4, XMPPConference.toPrivilege("none", "participant"));
        assertEquals(0, XMPPConference.toPrivilege(null, null));
        assertEquals(Arrays.asList(new String[] {"owner", "member", "none", "outcast"}),
                Arrays.asList(new String[] {XMPPConference.toAffiliation(16),
                    XMPPConference.toAffiliation(4), XMPPConference.toAffiliation(2),
                    XMPPConference.toAffiliation(1)}));
        // p takes the values 1, 2 and 4; defaults and toDefaultPrivilege must undo each other for
        // both rooms and news channels, and news affiliations must round trip as well.
        for (int p = 1; p <= 4; p *= 2) {
            assertEquals(p, XMPPConference.toDefaultPrivilege(XMPPConference.defaults(p)));
            assertEquals(p, XMPPNewsChannel.toDefaultPrivilege(XMPPNewsChannel.defaults(p)));
            assertEquals(p, XMPPNewsChannel.toPrivilege(XMPPNewsChannel.toAffiliation(p)));
        }
        assertEquals(16, XMPPNewsChannel.toPrivilege(XMPPNewsChannel.toAffiliation(16)));
        // For news, the affiliation none gives 0, unlike rooms, where none with a role gives 2 or
        // 4.
        assertEquals(0, XMPPNewsChannel.toPrivilege("none"));
        assertEquals(9, XMPPConference.typingEvent("composing"));
        assertEquals(10, XMPPConference.typingEvent("paused"));
        // Both active and paused give 10, so only composing gives 9.
        assertEquals(10, XMPPConference.typingEvent("active"));
    }
}
