/*
 * Runs the XMPP session layer against a live server at localhost and holds helpers that the news
 * and streaming tests import statically. newUser registers a fresh account by in-band
 * registration, login opens a session for it with the resource "test", and online also publishes
 * an OPEN presence. The listener classes turn callbacks into values: Login answers the security
 * and authentication questions and queues errors, and Events puts every notification on one queue
 * that next reads with a timeout. Tests that change the shared static XMPPSession._timeout restore
 * it afterwards.
 */
package com.sun.im.service.xmpp;

import static org.junit.Assert.*;

import com.sun.im.service.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jabberstudio.jso.InfoQuery;
import org.junit.Test;

/**
 * The jobs of the XMPP implementation against the ejabberd on 127.0.0.1:5222 (see README);
 * each test registers its own users.
 */
public class XMPPSessionTest {

    /**
     * Class name handed to CollaborationSessionFactory each time a session is opened.
     */
    static final String PROVIDER = "com.sun.im.service.xmpp.XMPPSessionProvider";
    /**
     * Appended to each new user name so that two users made within the same clock tick still
     * differ.
     */
    static int _count = 0;

    /** Fills in the registration fields: username (when asked) and password. */
    static class Registration implements RegistrationListener {
        String user, password, failure;
        boolean done;

        Registration(String user, String password) {
            this.user = user;
            this.password = password;
        }

        /**
         * Puts the username only when the server's form asks for one, always sets the password,
         * and returns true to go on with the registration.
         */
        public boolean fillRegistrationInformation(Map fields, String server) {
            if (fields.containsKey("username")) fields.put("username", user);
            fields.put("password", password);
            return true;
        }

        /**
         * registered sets done and registrationFailed keeps the reason; newUser asserts done and
         * shows that reason when it is false.
         */
        public void registered(String server) {
            done = true;
        }

        public void registrationFailed(String server, String reason) {
            failure = reason;
        }
    }

    /** The login dialog's listener. */
    static class Login implements SecureSessionListener, SecurityListener, AuthenticationListener {
        BlockingQueue errors = new LinkedBlockingQueue();
        boolean authenticated;

        /**
         * Session errors are queued so a test can wait for one, as the login test does when the
         * server drops a session.
         */
        public void onError(CollaborationException e) {
            errors.add(e);
        }

        /**
         * Returns false for every certificate chain offered.
         */
        public boolean onX509Certificate(X509Certificate[] chain) {
            return false;
        }

        /**
         * Answers yes to both TLS questions.
         */
        public boolean useTLS() {
            return true;
        }

        public boolean continueInClear() {
            return true;
        }

        public void securityHandshakeComplete() {
        }

        /**
         * Index 0: the first mechanism in the array it is given.
         */
        public int useAuthenticationMechanism(String[] mechanisms) {
            return 0;
        }

        public void authenticationComplete() {
            authenticated = true;
        }
    }

    static class Events implements PresenceServiceListener, PresenceInfoListener,
            NotificationServiceListener, MessageStatusListener {
        /**
         * One queue for every kind of callback, so a test reads presence, errors, messages and
         * receipts in the order they arrived.
         */
        BlockingQueue queue = new LinkedBlockingQueue();

        public void onSubscribeRequest(Presence p) {
            queue.add(p);
        }

        public void onPresenceInfo(String presenceInfo) {
            queue.add(presenceInfo);
        }

        public void onError(String presentityURL, String errorText) {
            queue.add(errorText);
        }

        public void onMessage(Message message) {
            queue.add(message);
        }

        public void onReply(Message reply) {
            queue.add(reply);
        }

        /**
         * Receipts are queued as "destination status", such as "<jid> 7", and each is acknowledged
         * by returning true.
         */
        public boolean onReceipt(String destination, int deliveryStatus) {
            queue.add(destination + " " + deliveryStatus);
            return true;
        }

        /**
         * Waits up to 5 seconds for the next event and fails the test with "no event" rather than
         * blocking forever.
         */
        Object next() throws InterruptedException {
            Object o = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", o);
            return o;
        }
    }

    /** A new user (password "secret") by in-band registration. */
    static String newUser() throws Exception {
        // For example "t" + the base-36 clock + "3"; the leading letter is what the contacts
        // test's "t*" search relies on.
        String user = "t" + Long.toString(System.nanoTime(), 36) + (_count++);
        Registration r = new Registration(user, "secret");
        new XMPPSessionProvider().register("localhost", r);
        assertTrue(r.failure, r.done);
        // Returns the bare JID; login adds the resource.
        return user + "@localhost";
    }

    static XMPPSession login(String user, String password) throws Exception {
        // Every session from here uses the resource "test", which other tests expect in contact
        // addresses such as b + "/test".
        return (XMPPSession) new CollaborationSessionFactory(PROVIDER).getSession("localhost",
                user + "/test", password, new Login());
    }

    /** Logs in and publishes OPEN. */
    static XMPPSession online(String user) throws Exception {
        XMPPSession s = login(user, "secret");
        // A null note is passed, so the presence carries no note.
        s.getPresenceService().publish(presence(user, PresenceService.OPEN, null));
        return s;
    }

    static Presence presence(String uid, String status, String note) {
        PresenceTuple t = new PresenceTuple(uid);
        t.setStatus(status);
        t.addNote(note);
        Presence p = new Presence(uid);
        p.addTuple(t);
        return p;
    }

    static PersonalContact contact(CollaborationSession s, String uid, int in, int out)
            throws Exception {
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until the contact exists with the
        // wanted inbound and outbound statuses, because roster changes arrive asynchronously.
        for (int i = 0; i < 50; i++) {
            PersonalContact c = (PersonalContact) s.getPersonalStoreService()
                    .getEntry("contact", uid);
            if (c != null && c.getInboundSubscriptionStatus() == in
                    && c.getOutboundSubscriptionStatus() == out) return c;
            Thread.sleep(100);
        }
        fail("subscription of " + uid + " not " + in + "/" + out);
        // Not reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    @Test
    public void login() throws Exception {
        String user = newUser();
        CollaborationSessionFactory f = new CollaborationSessionFactory(PROVIDER);
        Login l = new Login();
        CollaborationSession s = f.getSession("localhost", user + "/res", "secret", l);
        assertTrue(l.authenticated);
        assertEquals(user, s.getPrincipal().getUID());
        assertNotNull(s.getPresenceService());
        assertNotNull(s.getPersonalStoreService());
        assertNotNull(s.getNotificationService());
        s.getConferenceService();
        s.getNewsService();
        s.getStreamingService();
        ((PersonalStoreSession) s.accessService("personalstore")).initialize(null);
        assertTrue(s.accessService("notification") instanceof NotificationSession);
        // A second login with the same full JID, resource included, makes the server end the first
        // session, which reaches the first Login as a queued error.
        CollaborationSession other = f.getSession("localhost", user + "/res", "secret",
                new Login());
        assertNotNull(l.errors.poll(5, TimeUnit.SECONDS)); // the server ends the first session
        other.logout();
        try {
            // With a wrong password no session is returned; AuthenticationException is thrown
            // instead.
            f.getSession("localhost", user, "wrong", l);
            fail();
        } catch (AuthenticationException e) {
        }
    }

    @Test
    public void noServerAndNoAnswer() throws Exception {
        // A listening socket with backlog 1 that never accepts: the connection is made, but
        // nothing ever answers, so the shortened 300 ms timeout must give TimeoutException.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String server = "127.0.0.1:" + ss.getLocalPort();
        long timeout = XMPPSession._timeout;
        XMPPSession._timeout = 300;
        try {
            try {
                new XMPPSessionProvider().openSession(server, "a@localhost", "x", new Login());
                fail();
            } catch (TimeoutException e) {
            }
            // Once the socket is closed the connection is refused, which must give a
            // CollaborationException other than TimeoutException.
            ss.close();
            try {
                new XMPPSessionProvider().openSession(server, "a@localhost", "x", new Login());
                fail();
            } catch (CollaborationException e) {
                assertFalse(e instanceof TimeoutException);
            }
        } finally {
            // _timeout is static, so it is put back even when an assertion fails, or later tests
            // would run with 300 ms.
            XMPPSession._timeout = timeout;
        }
    }

    @Test
    public void account() throws Exception {
        String user = newUser();
        XMPPSession s = login(user, "secret");
        // The change of password and the removal of the account use a Registration with no
        // username and no password.
        Registration r = new Registration(null, null);
        s.changePassword("other", r);
        assertTrue(r.done);
        s.logout();
        s = login(user, "other");
        Login l = new Login();
        s.setSessionListener(l);
        r = new Registration(null, null);
        s.unregister(r);
        assertTrue(r.done);
        // Removing the account must not be reported to the session listener as an error within 200
        // ms.
        assertNull(l.errors.poll(200, TimeUnit.MILLISECONDS));
        try {
            // After unregister the account is gone, so even the new password is refused.
            login(user, "other");
            fail();
        } catch (AuthenticationException e) {
        }
    }

    @Test
    public void presence() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        Events ea = new Events(), eb = new Events();
        sa.getPresenceService().addPresenceInfoListener(ea);
        sb.getPresenceService().initialize(eb);
        sa.getPresenceService().subscribe(b);
        // While a's request waits, a sees b with statuses 2/0; after b authorizes, a sees 1/0 and
        // b sees a as 0/1; after b cancels, a sees 0/0.
        contact(sa, b, 2, 0);
        Presence asked = (Presence) eb.next();
        assertEquals(a, asked.getUID());
        sb.getPresenceService().authorize(a);
        contact(sa, b, 1, 0);
        contact(sb, a, 0, 1);
        PresenceTuple t;
        // Skips presence notifications about other entities until one whose tuple id is b.
        do {
            t = (PresenceTuple) new PresenceHelper((String) ea.next()).getTuples().iterator()
                    .next();
        } while (!t.getId().equals(b));
        assertSame(PresenceService.OPEN, t.getStatus());
        sb.getPresenceService().publish(presence(b, PresenceService.BUSY, "meeting"));
        t = (PresenceTuple) new PresenceHelper((String) ea.next()).getTuples().iterator().next();
        assertSame(PresenceService.BUSY, t.getStatus());
        assertEquals("meeting", t.getNote());
        assertEquals(b + "/test", t.getContact());
        // Results follow the order of the ids asked for; an unknown user gives null in its slot.
        Presence[] p = sa.getPresenceService().fetchPresence(new String[] {b, "nobody@localhost"});
        assertSame(PresenceService.BUSY, ((PresenceTuple) p[0].getTuples().iterator().next())
                .getStatus());
        assertNull(p[1]);
        sb.getPresenceService().cancel(a);
        contact(sa, b, 0, 0);
        assertSame(PresenceService.CLOSED, ((PresenceTuple) new PresenceHelper(
                (String) ea.next()).getTuples().iterator().next()).getStatus());
        sa.getPresenceService().unsubscribe(new String[] {b});
        sa.logout();
        sb.logout();
    }

    @Test
    public void contacts() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sb = login(b, "secret");
        // b sets its own full name by sending a raw vcard-temp IQ, which the principal searches
        // below find.
        InfoQuery iq = sb.createIQ(InfoQuery.SET, null, "vCard", "vcard-temp");
        sb.addElement(iq.getExtension("vcard-temp"), "FN", "Bob " + b);
        sb.request(iq);
        sb.logout();
        XMPPSession s = login(a, "secret");
        PersonalStoreService ps = s.getPersonalStoreService();
        PersonalStoreEntry c = ps.createEntry(s.createPrincipal(b), "contact", "Bob");
        c.addToFolder((PersonalStoreFolder) ps.createEntry("abook", "Friends"));
        c.save();
        ps.createEntry("abook", "Empty").save();
        assertEquals(2, ps.getFolders("abook").size());
        PersonalStoreFolder f = (PersonalStoreFolder) ps.getEntry("abook", "Friends");
        assertTrue(f.hasEntry(b));
        c = ps.getEntry("contact", b);
        assertEquals("Bob", c.getDisplayName());
        // Moving the contact out of its only folder makes that folder vanish, as the null lookup
        // below checks, while the empty folder created earlier stays.
        c.removeFromFolder(f);
        c.addToFolder((PersonalStoreFolder) ps.getEntry("abook", "Empty"));
        c.save();
        assertNull(ps.getEntry("abook", "Friends"));
        f = (PersonalStoreFolder) ps.getEntry("abook", "Empty");
        f.rename("Mates");
        f.save();
        c = ps.getEntry("contact", b);
        assertEquals("Mates", ((PersonalStoreEntry) c.getFolders().iterator().next())
                .getDisplayName());
        // Search mode 0 matches ids, which all start with "t"; mode 1 matches display names, where
        // "bo*" finds "Bob".
        assertEquals(1, ((PersonalContact[]) ps.search(0, "t*", "contact")).length);
        assertEquals(1, ps.search(1, "bo*", "contact").length);
        assertEquals(0, ((PersonalGateway[]) ps.search(1, "*", "gateway")).length);
        assertTrue(ps.getEntries("gateway").isEmpty());

        ps.createEntry("group", "Mates").save();
        PersonalGroup g = (PersonalGroup) ps.getEntry("group", "Mates");
        // A group named like a folder expands to that folder's contacts.
        assertTrue(g.expand().contains(s.createPrincipal(b)));
        assertEquals(1, ps.search(1, "Mates", "group").length);

        // Searching principals by id finds b's vCard name; a search with no match gives null, not
        // an empty array.
        CollaborationPrincipal[] found = ps.searchPrincipals(0, b);
        assertEquals("Bob " + b, found[0].getDisplayName());
        assertEquals(b, ps.searchPrincipals(1, "Bob " + b)[0].getUID());
        assertTrue(Arrays.asList(ps.searchPrincipals(1, "bob t*")).contains(found[0]));
        assertNull(ps.searchPrincipals(0, "nobody" + b));
        // by name: 1 containing, 2 starting with, 3 ending with
        assertTrue(Arrays.asList(ps.searchPrincipals(1, "ob " + b)).contains(found[0]));
        assertNull(ps.searchPrincipals(2, "ob " + b));
        assertTrue(Arrays.asList(ps.searchPrincipals(3, "ob " + b)).contains(found[0]));
        assertTrue(Arrays.asList(ps.searchPrincipals(2, "bob " + b)).contains(found[0]));
        // Ending-with needs the pattern to end the name, so "Bob " + the first four characters of
        // b matches nothing.
        assertNull(ps.searchPrincipals(3, "Bob " + b.substring(0, 4)));
        assertEquals("Bob " + b, ps.getProfile(s.createPrincipal(b)).getProperty("FN"));

        PersonalProfile p = ps.getProfile();
        p.setProperty("color", "blue");
        p.save();
        // The user's own profile fetched by principal shows the property just saved, and a new
        // login still has it.
        assertEquals("blue", ps.getProfile(s.createPrincipal(a)).getProperty("color"));
        // Removing a contact takes effect only when it is saved.
        c.remove();
        c.save();
        assertNull(ps.getEntry("contact", b));
        s.logout();
        s = login(a, "secret");
        assertEquals("blue", s.getPersonalStoreService().getProfile().getProperty("color"));
        assertNull(s.getPersonalStoreService().getEntry("contact", b));
        s.logout();
    }

    @Test
    public void searchNeedsAService() throws Exception {
        XMPPSession s = login(newUser(), "secret");
        try {
            // The server offers no search service, so a search IQ sent to the server itself is
            // refused with ServiceUnavailableException.
            s.request(s.createIQ(InfoQuery.SET, "localhost", "query", "jabber:iq:search"));
            fail();
        } catch (ServiceUnavailableException e) {
        }
        s.logout();
    }

    @Test
    public void alertsAndPolls() throws Exception {
        String a = newUser(), b = newUser(), c = newUser();
        XMPPSession sa = online(a), sb = online(b);
        Events ea = new Events(), eb = new Events();
        sb.getNotificationService().initialize(eb);
        NotificationService ns = sa.getNotificationService();
        // One message to b with c added as a second recipient; c never logs in.
        Message m = ns.createMessage(b);
        m.addRecipient(c);
        m.setContentType("text/html");
        m.setHeader("subject", "Hi");
        m.setHeader("PATH", "/a/b");
        MessagePart part = m.newPart();
        // Markup and "&" in a text/html part must arrive unchanged, as must the second, plain
        // part.
        part.setContent("<b>bold</b> &", "text/html");
        m.addPart(part);
        part = m.newPart();
        part.setContent("plain");
        m.addPart(part);
        ns.sendMessage(m, ea);
        Message r = (Message) eb.next();
        assertEquals(a + "/test", r.getOriginator());
        assertEquals("Hi", r.getHeader("subject"));
        assertEquals("/a/b", r.getHeader("PATH"));
        assertEquals("text/html", r.getContentType());
        assertEquals("<b>bold</b> &", r.getParts()[0].getContent());
        assertEquals("text/html", r.getParts()[0].getContentType());
        assertEquals("plain", r.getParts()[1].getContent());
        // a receives a status-3 receipt for c, who never logged in; b's sendStatus(7) then reaches
        // a as "b 7".
        assertEquals(c + " 3", ea.next());
        r.sendStatus(7);
        assertEquals(b + " 7", ea.next());

        // The poll travels as its toString text in an application/x-iim-poll part, and the reply
        // goes back as an application/x-iim-poll-reply part.
        Poll poll = new Poll("p1", "Lunch?", Arrays.asList(new String[] {"yes", "no"}), false,
                "open", "public");
        m = ns.createMessage(b);
        m.setContentType("application/x-iim-poll");
        part = m.newPart();
        part.setContent(poll.toString(), "application/x-iim-poll");
        m.addPart(part);
        ns.sendMessage(m, ea);
        r = (Message) eb.next();
        PollHelper h = new PollHelper(r.getParts()[0].getContent());
        Message reply = sb.getNotificationService().createMessage();
        reply.setContentType("application/x-iim-poll-reply");
        part = reply.newPart();
        // Answer 0 is "yes", the first of the choices the poll was made with, and that is what
        // parseAnswer recovers on a's side.
        part.setContent(h.createResponse(h.getAnswer(0)), "application/x-iim-poll-reply");
        reply.addPart(part);
        r.sendReply(reply);
        assertEquals("yes", poll.parseAnswer(((Message) ea.next()).getParts()[0].getContent()));
        sa.logout();
        sb.logout();
    }

    @Test
    public void privacy() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        Events ea = new Events();
        sa.getNotificationService().initialize(ea);
        // The list holds an item for b's JID, with access 2 and resource 4, followed by an item
        // with no type and access 1.
        PrivacyList l = sa.createPrivacyList("block");
        PrivacyItem item = l.createPrivacyItem("jid", 2);
        item.setSubject(b);
        item.setResource(4);
        l.addPrivacyItem(item);
        l.addPrivacyItem(l.createPrivacyItem(null, 1));
        sa.addPrivacyList(l);
        assertTrue(sa.listPrivacyLists().contains("block"));
        item = (PrivacyItem) sa.getPrivacyList("block").getPrivacyItems().iterator().next();
        assertEquals(b, item.getSubject());
        assertEquals(2, item.getAccess());
        assertEquals(4, item.getResource());
        sa.setDefaultPrivacyListName("block");
        sa.setActivePrivacyListName("block");
        assertEquals("block", sa.getDefaultPrivacyListName());
        assertEquals("block", sa.getActivePrivacyListName());
        // While the list is active this message must not reach a: the first message a's queue
        // receives below has to be "passed".
        send(sb, a, "blocked");
        sb.listPrivacyLists(); // the message has left b's connection before a's list changes
        sa.setActivePrivacyListName(null);
        sa.setDefaultPrivacyListName(null);
        assertNull(sa.getDefaultPrivacyListName());
        send(sb, a, "passed");
        assertEquals("passed", ((Message) ea.next()).getParts()[0].getContent());
        sa.removePrivacyList("block");
        assertNull(sa.getPrivacyList("block"));
        sa.logout();
        sb.logout();
    }

    /** The status of a heard next by the listener. */
    static String heard(Events e, String a) throws Exception {
        // Skips presence notifications about other entities and returns the status of the first
        // one about a.
        PresenceTuple t;
        do {
            t = (PresenceTuple) new PresenceHelper((String) e.next()).getTuples().iterator().next();
        } while (!t.getId().equals(a));
        return t.getStatus();
    }

    /** A list that stops presence-out shows the user offline to his contact; declining it, online. */
    @Test
    public void invisible() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        Events ea = new Events(), eb = new Events();
        sa.getPresenceService().initialize(ea);
        sb.getPresenceService().addPresenceInfoListener(eb);
        sb.getPresenceService().subscribe(a);
        // Drops b's subscribe request from a's queue before a authorizes it.
        ea.next();
        sa.getPresenceService().authorize(b);
        assertSame(PresenceService.OPEN, heard(eb, a));
        PrivacyList l = sa.createPrivacyList("invisible");
        // An item with no type, access 2 and resource 2 is what this test uses as the invisible
        // list.
        PrivacyItem item = l.createPrivacyItem(null, 2);
        item.setResource(2);
        l.addPrivacyItem(item);
        sa.addPrivacyList(l);
        // a now listens to presence info as well, so it hears how its own resource is reported.
        sa.getPresenceService().addPresenceInfoListener(ea);
        sa.setActivePrivacyListName("invisible");
        assertSame(PresenceService.CLOSED, heard(eb, a));
        // the user's own resource is reported invisible, as the client's status menu expects
        assertEquals(XMPPPresenceService.INVISIBLE, heard(ea, a));
        sa.setActivePrivacyListName(null);
        // Deactivating the list makes b hear a as OPEN again.
        assertSame(PresenceService.OPEN, heard(eb, a));
        sa.logout();
        sb.logout();
    }

    static void send(CollaborationSession s, String to, String text) throws Exception {
        // Sends a message with a single part that holds only the text.
        Message m = s.getNotificationService().createMessage(to);
        MessagePart p = m.newPart();
        p.setContent(text);
        m.addPart(p);
        s.getNotificationService().sendMessage(m);
    }

    @Test
    public void rules() {
        // Checks the static mappings without a server: an unavailable type gives CLOSED whatever
        // the show value, no show gives OPEN, and OPEN has no show value.
        assertSame(PresenceService.BUSY, XMPPPresenceService.toStatus(null, "dnd"));
        assertSame(PresenceService.IDLE, XMPPPresenceService.toStatus(null, "xa"));
        assertSame(PresenceService.OPEN, XMPPPresenceService.toStatus(null, null));
        assertSame(PresenceService.CLOSED, XMPPPresenceService.toStatus("unavailable", "away"));
        assertEquals("away", XMPPPresenceService.toShow(PresenceService.AWAY));
        assertNull(XMPPPresenceService.toShow(PresenceService.OPEN));
        assertEquals(1, XMPPPersonalContact.inbound("both", null));
        assertEquals(2, XMPPPersonalContact.inbound("from", "subscribe"));
        assertEquals(0, XMPPPersonalContact.inbound("from", null));
        assertEquals(1, XMPPPersonalContact.outbound("from", false));
        assertEquals(2, XMPPPersonalContact.outbound("none", true));
        assertEquals(0, XMPPPersonalContact.outbound("to", false));
        // The pattern is matched without regard to case, "*" matches any run of characters, and
        // "." is literal, so "abxcxd" fails.
        assertTrue(XMPPPersonalStoreService.matches("a*c.d", "ABxc.d"));
        assertFalse(XMPPPersonalStoreService.matches("a*c.d", "abxcxd"));
    }
}
