/*
 * Records what a test's listeners are told. Each callback, across the conference, news, invite,
 * session and streaming interfaces, turns its arguments into one text line on a blocking queue.
 * next takes these lines in arrival order and fails after five seconds of silence. Some callbacks
 * also keep the moderated message, the invite with its conference, and the file profile, so a test
 * can act on them afterwards. Whether an offered stream is accepted depends on the accept field,
 * which must be set before the offer arrives.
 */
package com.sun.im.service.xmpp;

import static org.junit.Assert.*;

import com.sun.im.service.*;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the conference, news and streaming listeners hear, as lines: "12 uid" (an event),
 * "added uid text", "moderated uid text", "status 34 reason text", "modified id text",
 * "removed id", "rsvp uid true", "invite room text", "offer uid name", "started",
 * "closed 0 reason", "error condition".
 */
class Heard implements ConferenceListener, NewsChannelListener, InviteMessageStatusListener,
        ConferenceServiceListener, ConferenceSessionListener, StreamingServiceListener,
        ContentStreamListener {

    /**
     * Unbounded, so a callback on another thread never blocks while the test reads with next.
     */
    BlockingQueue queue = new LinkedBlockingQueue();
    /**
     * The message of the latest moderation status, kept so the test can answer it.
     */
    Message last;
    InviteMessage invite;
    Conference invited;
    /** Where an offered file goes; null rejects it. */
    File accept;
    ReceiverFileStreamingProfile profile;

    /**
     * Returns the first part's content; a failure to read it becomes the exception's text, so a
     * line is still queued.
     */
    static String text(Message m) {
        try {
            return m.getParts()[0].getContent();
        } catch (CollaborationException e) {
            return e.toString();
        }
    }

    /**
     * Drops the resource from the sender so that lines compare against plain user ids.
     */
    static String uid(Message m) {
        return XMPPSession.bare(m.getOriginator());
    }

    public void onMessageAdded(Message m) {
        queue.add("added " + uid(m) + " " + text(m));
    }

    public void onModeratedMessageAdded(Message m) {
        queue.add("moderated " + uid(m) + " " + text(m));
    }

    public void onModeratedMessageStatus(Message m, int status, String reason) {
        last = m;
        queue.add("status " + status + " " + reason + " " + text(m));
    }

    /**
     * The event arrives as XML, and only its first tuple becomes the status-and-destination line.
     */
    public void onEvent(String event) {
        try {
            ConferenceEventTuple t = (ConferenceEventTuple) new ConferenceEventHelper(event)
                    .getTuples().iterator().next();
            queue.add(t.status + " " + t.destination);
        } catch (CollaborationException e) {
            queue.add(e.toString());
        }
    }

    public void onError(CollaborationException e) {
        queue.add("error " + e.getMessage());
    }

    public void onMessageRemoved(String id) {
        queue.add("removed " + id);
    }

    public void onMessageModified(String id, Message m) {
        queue.add("modified " + id + " " + text(m));
    }

    public void onRsvp(String destination, Message m, boolean accepted) {
        queue.add("rsvp " + destination + " " + accepted);
    }

    /**
     * Both rsvp overloads queue the same line, so a test need not know which one fired.
     */
    public void onRsvp(String destination, boolean accepted) {
        queue.add("rsvp " + destination + " " + accepted);
    }

    public void onInvite(Conference c, InviteMessage m) {
        invited = c;
        invite = m;
        queue.add("invite " + c.getDestination() + " " + text(m));
    }

    /**
     * Accepting sends the file to accept over the first supported method, with this object as the
     * stream listener, so started and closed are queued afterwards.
     */
    public void onContentStream(String sender, ReceiverStreamingProfile p, ContentStream s) {
        profile = (ReceiverFileStreamingProfile) p;
        queue.add("offer " + sender + " " + profile.getName());
        try {
            if (accept == null) {
                s.reject("no thanks");
            } else {
                profile.addOutput(accept);
                s.accept(s.getSupportedMethods()[0], p, this);
            }
        } catch (CollaborationException e) {
            queue.add(e.toString());
        }
    }

    public void started() {
        queue.add("started");
    }

    public void closed(int status, String reason) {
        queue.add("closed " + status + " " + reason);
    }

    String next() throws InterruptedException {
        // Waits at most five seconds; a null result fails the test instead of blocking it.
        Object o = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing heard", o);
        return (String) o;
    }
}
