/*
 * Round-trips the service API's XML and text helpers without a server. A poll goes out through
 * toString and comes back through PollHelper, a presence goes through PresenceHelper.toXML and
 * back, and a conference event goes through ConferenceEventHelper. The session factory is also
 * checked: it must refuse class names that cannot serve as providers.
 */
package com.sun.im.service;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ApiTest {

    @Test
    public void pollAndAnswerAgree() throws Exception {
        // The question and the answer hold XML-special characters, so the equality checks below
        // show they survive escaping on the way out and unescaping on the way in.
        Poll p = new Poll("42", "Lunch <now>?", Arrays.asList(new String[] { "yes", "no & maybe" }),
                true, "open", "public");
        PollHelper h = new PollHelper(p.toString());
        assertEquals("Lunch <now>?", h.getQuestion());
        assertEquals(2, h.countAnswers());
        assertEquals("no & maybe", h.getAnswer(1));
        assertTrue(h.isCustomAnswerAllowed());
        // A response made by the helper parses back to its answer in this poll, while a poll with
        // another id and no answers gives null for the same kind of response.
        assertEquals("no & maybe", p.parseAnswer(h.createResponse("no & maybe")));
        Poll other = new Poll("43", "q", new ArrayList(), false, "open", "none");
        assertNull(other.parseAnswer(h.createResponse("yes")));
    }

    @Test(expected = CollaborationException.class)
    public void badPoll() throws Exception {
        new PollHelper("not a poll");
    }

    @Test
    public void presenceDocument() throws Exception {
        PresenceTuple t = new PresenceTuple("bob@example.com/home");
        // new String makes a separate instance, so the assertSame below shows the parsed status is
        // the interned "AWAY" literal, not the string that was passed in.
        t.setStatus(new String("AWAY"));
        t.addNote("at <lunch>");
        t.setPriority(0.5f);
        Presence p = new Presence("bob@example.com");
        p.addTuple(t);
        PresenceTuple r = (PresenceTuple) new PresenceHelper(PresenceHelper.toXML(p))
                .getTuples().toArray()[0];
        // The id comes back as the presence's bare address, while the contact keeps its resource.
        assertEquals("bob@example.com", r.getId());
        assertEquals("bob@example.com/home", r.getContact());
        assertSame("AWAY", r.getStatus());
        assertEquals("at <lunch>", r.getNote());
        assertEquals(0.5f, r.getPriority(), 0);
    }

    @Test
    public void conferenceEvent() throws Exception {
        String xml = ConferenceEventHelper.toXML("room@conference.example.com", "bob@example.com",
                ConferenceEventHelper.JOINED);
        ArrayList tuples = (ArrayList) new ConferenceEventHelper(xml).getTuples();
        ConferenceEventTuple t = (ConferenceEventTuple) tuples.get(0);
        // JOINED is written with status 12, the same code the conference tests expect for a join.
        assertEquals(12, Integer.parseInt(t.status));
        assertEquals("bob@example.com", t.destination);
    }

    @Test
    public void factoryLoadsProviderByName() throws Exception {
        try {
            // Both an unknown class name and a loadable class that is no provider must end in
            // CollaborationException rather than in another error.
            new CollaborationSessionFactory("no.such.Provider");
            fail();
        } catch (CollaborationException e) {
        }
        try {
            new CollaborationSessionFactory("java.lang.Object");
            fail();
        } catch (CollaborationException e) {
        }
    }
}
