package com.meltatra.im.client;

import static com.meltatra.im.client.StartJobsTest.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.chat.bean.RoomEditorViewBean;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.chat.bean.RoomMsgViewBean;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.communicator.RoomListPanel;
import com.meltatra.im.client.swing.dialogs.AddRoomDialog;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.xmpp.XMPPSessionProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chat, conference rooms and moderated rooms, done in the running client (logged in to ejabberd
 * as u[0], under a display) with the contact u[1] in a session of its own.
 */
public class ChatRoomJobsTest {

	static String[] u;
	static String alice, bob;
	static CollaborationSession peer;
	static Ear ear = new Ear();

	/** What bob hears, as lines: "invite text", "added uid text", "12 uid", "status 34 reason text". */
	static class Ear implements ConferenceServiceListener, ConferenceListener {
		/**
		 * Listener calls arrive on other threads. The queue hands their lines to the test in the
		 * order they came.
		 */
		BlockingQueue q = new LinkedBlockingQueue();
		Conference invited;
		InviteMessage invite;
		Message last;

		static String text(Message m) {
			try {
				return m.getParts()[0].getContent();
			} catch (CollaborationException e) {
				return e.toString();
			}
		}
		static String uid(Message m) {
			// Drops the resource, so bob@localhost/peer becomes bob@localhost.
			return m.getOriginator().replaceFirst("/.*", "");
		}
		public void onInvite(Conference c, InviteMessage m) {
			invited = c;
			invite = m;
			q.add("invite " + text(m));
		}
		public void onMessageAdded(Message m) {
			q.add("added " + uid(m) + " " + text(m));
		}
		public void onModeratedMessageAdded(Message m) {
			q.add("moderated " + uid(m) + " " + text(m));
		}
		public void onModeratedMessageStatus(Message m, int status, String reason) {
			last = m;
			q.add("status " + status + " " + reason + " " + text(m));
		}
		public void onEvent(String e) {
			try {
				// Only the first tuple of an event is recorded, as its status and destination.
				ConferenceEventTuple t = (ConferenceEventTuple)new ConferenceEventHelper(e).getTuples().iterator().next();
				q.add(t.status + " " + t.destination);
			} catch (CollaborationException x) {}
		}
		public void onError(CollaborationException e) {
			q.add("error " + e.getMessage());
		}
		/** The first line heard that starts with the prefix; the lines before it are dropped. */
		String until(String prefix) throws InterruptedException {
			// Waits up to 10 s for each line. Lines before the match are lost, so a line expected
			// later must not already have been passed over.
			for (Object o; (o = q.poll(10, TimeUnit.SECONDS)) != null; ) {
				if (((String)o).startsWith(prefix)) return (String)o;
			}
			throw new AssertionError("never heard " + prefix);
		}
	}

	/**
	 * Opens a session of its own against the local server, with errors ignored.
	 */
	static CollaborationSession open(String user) throws Exception {
		return new XMPPSessionProvider().openSession("localhost", user, "secret", new CollaborationSessionListener() {
			public void onError(CollaborationException e) {}
		});
	}

	@BeforeClass
	public static void logIn() throws Exception {
		StartJobsTest.needsDisplayAndServer();
		u = StartJobsTest.friends();
		alice = u[0] + "@localhost";
		bob = u[1] + "@localhost";
		// a room alice made and subscribed to before this login, where anyone may write
		CollaborationSession a = open(u[0]);
		Conference c = a.getConferenceService().setupPublicConference("r" + u[0], null, 4);
		// The personal store entry makes the room one alice is subscribed to, which the rooms tab
		// must list after login.
		PersonalConference pc = (PersonalConference)a.getPersonalStoreService().createEntry("conference", c.getDestination());
		pc.setAddress(c.getDestination());
		pc.save();
		// Logged out before the client logs in as the same user.
		a.logout();
		peer = open(u[1]);
		peer.getConferenceService().initialize(ear);
		// Bob publishes himself as available, so alice's client sees him online.
		PresenceTuple t = new PresenceTuple(bob + "/peer");
		t.setStatus(PresenceService.OPEN);
		Presence p = new Presence(bob);
		p.addTuple(t);
		peer.getPresenceService().publish(p);
		// A fresh, unique, empty directory becomes the client's home: the temporary file's name is
		// reused as a directory.
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdir();
		System.setProperty("user.home", home.getPath());
		iIM.main(new String[] { "server=localhost", "uid=" + u[0], "token=secret" });
		// Waits up to 15 s for the contact list window to show.
		for (int i = 0; i < 150 && (iIM.getBuddyList() == null || iIM.getBuddyList().getCommunicator() == null
				|| !iIM.getBuddyList().getCommunicator().isShowing()); i++) Thread.sleep(100);
	}

	/**
	 * Returns the message unsent, with the text as its one HTML part.
	 */
	static Message say(Conference c, String text) throws Exception {
		Message m = c.createMessage();
		MessagePart p = m.newPart();
		p.setContent(text, "text/html");
		m.addPart(p);
		return m;
	}

	/** Types into the room's editor and sends, as the Send button does. */
	static void type(RoomView rv, final String text) throws Exception {
		final RoomEditorViewBean ed = rv.getRoomEditorViewContainer().getBean();
		// Runs on the event dispatch thread, as a click on Send would.
		edt(new Runnable() {
			public void run() {
				ed.insertText(text);
				ed.sendMessage();
			}
		});
	}

	/** The HTML of the room's messages view. */
	static String view(RoomView rv) {
		Container v = (Container)StartJobsTest.find(rv, RoomMsgViewBean.class);
		return EditorUtility.getHtmlDocumentText((JEditorPane)StartJobsTest.find(v, JEditorPane.class));
	}

	static void waitForView(RoomView rv, String s) throws Exception {
		// Polls up to 10 s, then fails with the view's HTML in the message.
		for (int i = 0; i < 100 && view(rv).indexOf(s) < 0; i++) Thread.sleep(100);
		assertTrue(view(rv) + " lacks " + s, view(rv).indexOf(s) >= 0);
	}

	static RoomView roomView(String dest) throws Exception {
		for (int i = 0; i < 100 && iIM.getRoomViewFor(dest) == null; i++) Thread.sleep(100);
		RoomView rv = iIM.getRoomViewFor(dest);
		// A room view can exist before it is initialized, so both are waited for.
		for (int i = 0; i < 100 && !rv.isInitialized(); i++) Thread.sleep(100);
		return rv;
	}

	/**
	 * Searches the whole component tree, depth first.
	 */
	static boolean labelled(Container c, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JLabel && text.equals(((JLabel)cs[i]).getText())) return true;
			if (cs[i] instanceof Container && labelled((Container)cs[i], text)) return true;
		}
		return false;
	}

	/**
	 * Bob is selected in the contact list and Tools, Chat chosen: the first line (red, with a
	 * smiley) goes out as his invitation; both talk, his typing shows, his smiley is a picture,
	 * an empty line is not sent and Clear empties the view.
	 */
	@Test
	public void chatWithAContact() throws Exception {
		final Communicator c = iIM.getBuddyList().getCommunicator();
		final JTree tree = (JTree)StartJobsTest.find(c.getContentPane(), JTree.class);
		edt(new Runnable() {
			public void run() {
				for (int i = 0; i < tree.getRowCount(); i++) {
					if ("Bob".equals(tree.getPathForRow(i).getLastPathComponent().toString())) tree.setSelectionRow(i);
				}
				c.chat();
			}
		});
		RoomView rv = null;
		for (int n = 0; n < 100 && rv == null; n++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				// If several room frames show, the last one found is used.
				if (w[i] instanceof RoomFrame && w[i].isShowing()) rv = ((RoomFrame)w[i]).getRoomViewContainer().getActiveRoomView();
			}
		}
		rv.getRoomEditorViewContainer().getBean().setFontColor(Color.RED);
		type(rv, "Hello :)");
		String invite = ear.until("invite ");
		// (?s) lets . cross the line breaks in the invitation's HTML.
		assertTrue(invite, invite.matches("(?s).*color=\"#ff0000\".*Hello :\\).*"));
		ear.invite.rsvp(true);
		ear.invited.join(ear);
		// Waits for the event line naming bob once he has joined.
		ear.until("12 " + bob);

		ear.invited.setTyping(true);
		for (int i = 0; i < 100 && !labelled(rv, "Bob is typing..."); i++) Thread.sleep(100);
		assertTrue(labelled(rv, "Bob is typing..."));
		ear.invited.addMessage(say(ear.invited, "Hi :)"));
		waitForView(rv, "Hi <img");
		// Bob's ":)" arrives as text but shows as the smile.gif picture.
		assertTrue(view(rv), view(rv).matches("(?s).*smile.gif.*"));

		// If the blank line were sent, it would be alice's first added line, and the check below
		// for Second would fail.
		type(rv, "   ");
		type(rv, "Second");
		assertTrue(ear.until("added " + alice).contains("Second"));
		rv.clearText();
		assertFalse(view(rv).contains("Second"));
	}

	/**
	 * The rooms tab lists the room subscribed before login; a search by part of its name finds
	 * it; entered from the tab, alice and bob talk and each sees who is there; bob leaves; alice
	 * unsubscribes from the tab and deletes the room as Manage Conference does.
	 */
	@Test
	public void conferenceRooms() throws Exception {
		String dest = "r" + u[0] + "@conference.localhost";
		final Conference room = RoomManager.getRoom(dest);
		assertNotNull(room);
		// Searches by four characters from the middle of the user id, so the id needs at least six
		// characters.
		assertEquals(dest, RoomManager.searchRooms(u[0].substring(2, 6), 1)[0].getDestination());
		// A name matching no room gives an empty array, not null.
		assertEquals(0, RoomManager.searchRooms("none" + u[0], 1).length);
		// File > Add Conference Room: its OK button adds rooms, and the search options are there
		edt(new Runnable() {
			public void run() {
				iIM.getBuddyList().getCommunicator().startRoomSearch();
			}
		});
		// StatusPrivacySettingsJobsTest.window looks up the showing dialog of that class.
		AddRoomDialog d = (AddRoomDialog)StatusPrivacySettingsJobsTest.window(AddRoomDialog.class);
		SafeResourceBundle util = new SafeResourceBundle("com.meltatra.im.client.util.util");
		assertNotNull(StartJobsTest.findButton(d.getContentPane(), util.getString("DialogButtonsPanel_add_rooms")));
		JComboBox options = (JComboBox)StartJobsTest.find(d.getContentPane(), JComboBox.class);
		// The search options combo box must show three choices.
		assertTrue(options != null && options.isShowing() && options.getItemCount() == 3);
		d.dispose();
		final RoomListPanel p = Communicator.getRoomListPanel();
		edt(new Runnable() {
			public void run() {
				p.refresh();
				// Selects the list entry by the Conference object itself.
				p.getlstRooms().setSelectedValue(room, false);
				p.enterSelectedRoom();
			}
		});
		RoomView rv = roomView(dest);
		Conference rb = peer.getConferenceService().getPublicConference(dest);
		rb.join(ear);
		// Waits until both alice and bob are listed.
		for (int i = 0; i < 100 && rv.getParticipantList().length < 2; i++) Thread.sleep(100);
		assertTrue(Arrays.asList(rv.getParticipantList()).contains(bob));
		rb.addMessage(say(rb, "Hello room"));
		waitForView(rv, "Hello room");
		type(rv, "Hi Bob");
		assertTrue(ear.until("added " + alice).contains("Hi Bob"));
		rb.leave();
		for (int i = 0; i < 100 && rv.getParticipantList().length > 1; i++) Thread.sleep(100);
		assertFalse(Arrays.asList(rv.getParticipantList()).contains(bob));

		edt(new Runnable() {
			public void run() {
				p.getlstRooms().setSelectedValue(room, false);
				p.unsubscribeSelectedRoom();
			}
		});
		// Unsubscribing removes the room from the client and its entry from the personal store.
		// The room itself still exists until it is deleted.
		assertNull(RoomManager.getRoom(dest));
		assertNull(Manager._personalStoreSession.getEntry("conference", dest));
		RoomManager.deleteRoomNow(room);
		Thread.sleep(1000); // ejabberd stops the room just after answering; a query meanwhile is lost
		assertNull(peer.getConferenceService().getPublicConference(dest));
	}

	/**
	 * A room made as Manage Conference makes it (a bare id, readers by default) is entered and
	 * moderated; bob's questions come to alice's table: the accepted one reaches the room, the
	 * rejected one does not.
	 */
	@Test
	public void moderatedRoom() throws Exception {
		String id = "m" + u[0], dest = id + "@conference.localhost";
		assertFalse(RoomManager.roomExists(id));
		assertTrue(iIM.addRoom(id, "Townhall", "localhost", 2, true));
		assertTrue(RoomManager.roomExists(id));
		final Conference room = RoomManager.getRoom(dest);
		edt(new Runnable() {
			public void run() {
				iIM.enterRoom(room);
			}
		});
		final RoomView rv = roomView(dest);
		Conference rb = peer.getConferenceService().getPublicConference(dest);
		assertEquals(2, rb.getPrivilege());
		rb.join(ear);
		ear.until("12 " + bob);
		edt(new Runnable() {
			public void run() {
				rv.moderate();
			}
		});
		// Moderation has started once an event line for alice comes.
		ear.until("32 " + alice);
		for (int i = 0; i < 100 && StartJobsTest.find(rv, JTable.class) == null; i++) Thread.sleep(100);
		final JTable questions = (JTable)StartJobsTest.find(rv, JTable.class);
		String[] answer = { "Accept", "Reject" };
		for (int n = 0; n < 2; n++) {
			rb.addModeratedMessage(say(rb, "Question " + n), 32, null);
			// Each question is first answered with status 34 and the reason text shown.
			assertEquals("status 34 Your question was passed to the moderator. Question " + n, ear.until("status "));
			// Waits for the question to reach alice's table before it is answered.
			for (int i = 0; i < 100 && questions.getRowCount() == 0; i++) Thread.sleep(100);
			final javax.swing.AbstractButton b = StartJobsTest.findButton(rv, answer[n]);
			edt(new Runnable() {
				public void run() {
					// The only row holds the pending question.
					questions.setRowSelectionInterval(0, 0);
					b.doClick();
				}
			});
			// The accepted question gets status 36 and the rejected one 40, both with no reason.
			assertEquals(n == 0 ? "status 36 null Question 0" : "status 40 null Question 1", ear.until("status "));
		}
		waitForView(rv, "Question 0");
		assertFalse(view(rv).contains("Question 1"));
		assertEquals(0, questions.getRowCount());
	}

	/**
	 * Alice reads bob's moderated room: her line goes to him as a question (32), and each answer
	 * code shows beside it with its reason; a code the client does not know shows nothing.
	 */
	@Test
	public void moderationStatusCodesAsTheAskerSeesThem() throws Exception {
		// Bob owns this room, so alice is the one whose lines become questions.
		Conference mine = peer.getConferenceService().setupPublicConference("q" + u[1], ear, 2);
		mine.moderate(true);
		final Conference room = Manager._conferenceSession.getPublicConference(mine.getDestination());
		edt(new Runnable() {
			public void run() {
				iIM.enterRoom(room);
			}
		});
		final RoomView rv = roomView(mine.getDestination());
		type(rv, "May I?");
		assertTrue(ear.until("status 32 null ").contains("May I?"));
		// Codes pair by index with the text shown and the reason sent. Each is sent for the same
		// message, ear.last.
		int[] codes = { 34, 38, 40, 36 };
		String[] shown = { "[pending: wait]", "[modified: edited]", "[rejected: no]", "[approved: ok]" };
		String[] reason = { "wait", "edited", "no", "ok" };
		for (int i = 0; i < codes.length; i++) {
			mine.addModeratedMessage(ear.last, codes[i], reason[i]);
			waitForView(rv, shown[i]);
		}
		// Called on the view directly, because the room would not send a code the client does not
		// know.
		rv.onModeratedMessageStatus(ear.last, 99, "unknown");
		assertFalse(view(rv).contains("unknown"));
		mine.close();
	}
}
