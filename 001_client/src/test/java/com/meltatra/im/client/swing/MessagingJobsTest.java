/*
 * Runs the whole client against a local XMPP server and checks alerts, polls, news channels and
 * file transfer in both directions. logIn registers two fresh accounts with the server's control
 * script and makes them contacts of each other. It then opens the second account's session through
 * the service API, with one Bob listener for every service, and starts the client's main as the
 * first account. Each test drives client windows on the event thread, finding private fields by
 * reflection, and checks what Bob queued or heard; or it sends from Bob's session and checks the
 * client's windows. All tests share the static fields set in logIn, and all waits are polling
 * loops with a cap.
 */
package com.meltatra.im.client.swing;

import static com.meltatra.im.client.StartJobsTest.edt;
import static com.meltatra.im.client.StartJobsTest.find;
import static com.meltatra.im.client.StartJobsTest.findButton;
import static com.meltatra.im.client.StartJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.chat.bean.RoomEditorViewContainer;
import com.meltatra.im.client.swing.chat.bean.RoomFrame;
import com.meltatra.im.client.swing.poll.PollUserCreation;
import com.meltatra.im.client.swing.poll.PollUserView;
import com.meltatra.im.client.swing.topic.TopicSubscriptionFrame;
import com.meltatra.im.client.swing.topic.TopicSubscriptionPanel;
import com.meltatra.im.client.swing.topic.TopicView;
import com.meltatra.im.client.util.BlinkableJTabbedPane;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.JFixedTextField;
import com.sun.im.service.*;
import com.sun.im.service.xmpp.XMPPSessionProvider;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the running client (iIM main, the first user) against ejabberd on 127.0.0.1:5222:
 * alerts, polls, news and files. The second user is a session of the service API. Skipped
 * without a display or the server.
 */
public class MessagingJobsTest {

	/**
	 * Path to the server's control script. logIn skips the tests when it is not executable, and
	 * ctl splits the whole command on spaces, so this path must not contain any.
	 */
	static final String CTL = "/tmp/xmpp/ejabberd/ctl.sh";
	/**
	 * Full addresses of the client's account (a) and the API account (b). Both are set in logIn
	 * and differ only in their last letter before the domain.
	 */
	static String a, b;
	/**
	 * The second account's session; its notification, streaming and news services are all used by
	 * the tests.
	 */
	static CollaborationSession sb;
	/**
	 * One listener, shared by every test and never reset. A message a test leaves in msgs is taken
	 * by the next call to next() in another test.
	 */
	static Bob bob = new Bob();
	/**
	 * Bob's onContentStream writes each incoming file here under the name the sender gave it;
	 * tests compare these files with the originals.
	 */
	static File inbox;

	/** What the second user hears: messages, replies and lines such as "receipt 7". */
	static class Bob implements CollaborationSessionListener, NotificationServiceListener,
			MessageStatusListener, StreamingServiceListener, ContentStreamListener, NewsChannelListener {
		/**
		 * Messages and replies in arrival order, taken by next() with a timeout.
		 */
		BlockingQueue msgs = new LinkedBlockingQueue();
		/**
		 * Plain lines matched by waitFor, such as "receipt 7", "added Release2" or "removed <id>".
		 */
		List heard = Collections.synchronizedList(new ArrayList());
		public void onMessage(Message m) { msgs.add(m); }
		public void onReply(Message m) { msgs.add(m); }
		public boolean onReceipt(String d, int s) { heard.add("receipt " + s); return true; }
		/**
		 * Accepts every offered stream: it writes to inbox under the profile's name and uses the
		 * first supported method. A failure is added to heard, not thrown, so a test only sees it
		 * as bytes that never arrive.
		 */
		public void onContentStream(String s, ReceiverStreamingProfile p, ContentStream c) {
			try {
				((ReceiverFileStreamingProfile)p).addOutput(new File(inbox, ((ReceiverFileStreamingProfile)p).getName()));
				c.accept(c.getSupportedMethods()[0], p, this);
			} catch (CollaborationException e) { heard.add(e.toString()); }
		}
		public void started() {}
		public void closed(int s, String r) { heard.add("closed " + s); }
		/**
		 * Tags and all whitespace are removed, so a body of "<html><body>Release2</body></html>"
		 * with line breaks is heard as "added Release2".
		 */
		public void onMessageAdded(Message m) { heard.add("added " + text(m).replaceAll("<[^>]*>|\\s", "")); }
		public void onMessageRemoved(String id) { heard.add("removed " + id); }
		public void onMessageModified(String id, Message m) {}
		public void onModeratedMessageAdded(Message m) {}
		public void onModeratedMessageStatus(Message m, int s, String r) {}
		public void onEvent(String e) {}
		public void onError(CollaborationException e) {}
		/**
		 * Waits up to ten seconds and fails with "no message" on timeout.
		 */
		Message next() throws Exception {
			Message m = (Message)msgs.poll(10, TimeUnit.SECONDS);
			assertNotNull("no message", m);
			return m;
		}
	}

	/**
	 * Returns the first part's content. A CollaborationException is returned as its text, so a
	 * failing assertion shows it instead of aborting.
	 */
	static String text(Message m) {
		try {
			return m.getParts()[0].getContent();
		} catch (CollaborationException e) {
			return e.toString();
		}
	}

	/**
	 * Drains the merged output to its end before waitFor, so a full pipe cannot stall the script.
	 * A nonzero exit fails with the command as the message.
	 */
	static void ctl(String a) throws Exception {
		Process p = new ProcessBuilder((CTL + " " + a).split(" ")).redirectErrorStream(true).start();
		while (p.getInputStream().read() >= 0) ;
		assertEquals(a, 0, p.waitFor());
	}

	@BeforeClass
	public static void logIn() throws Exception {
		// Each missing precondition skips the class instead of failing it: a headless display, no
		// listener on the local server port, or a script that cannot be run.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		try {
			new Socket("127.0.0.1", 5222).close();
		} catch (IOException e) {
			Assume.assumeNoException(e);
		}
		Assume.assumeTrue(new File(CTL).canExecute());
		// A base-36 nanoTime suffix keeps these accounts apart from those of earlier runs.
		String n = "mj" + Long.toString(System.nanoTime(), 36);
		a = n + "a@localhost";
		b = n + "b@localhost";
		ctl("register " + n + "a localhost secret");
		ctl("register " + n + "b localhost secret");
		// The roster items are added both ways with subscription both, so each account sees the
		// other's presence.
		ctl("add_rosteritem " + n + "a localhost " + n + "b localhost Bob Friends both");
		ctl("add_rosteritem " + n + "b localhost " + n + "a localhost Alice Friends both");
		inbox = Files.createTempDirectory("inbox").toFile();
		// The API session is opened and its services initialised before the client starts, so
		// nothing the client sends arrives before Bob is listening.
		sb = new XMPPSessionProvider().openSession("localhost", n + "b", "secret", bob);
		sb.getNotificationService().initialize(bob);
		sb.getStreamingService().initialize(bob);
		// An open presence on resource "api" lets the client see b as online.
		PresenceTuple t = new PresenceTuple(b + "/api");
		t.setStatus(PresenceService.OPEN);
		Presence p = new Presence(b);
		p.addTuple(t);
		sb.getPresenceService().publish(p);

		// A fresh temporary home gives the client empty settings and caches.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		iIM.main(new String[] { "server=localhost", "uid=" + n + "a", "token=secret" });
		// Waits up to 200 × 100 ms, about 20 s, for the buddy list's communicator to show. The
		// extra second after the loop lets presences be exchanged.
		for (int i = 0; i < 200 && (iIM.getBuddyList() == null || iIM.getBuddyList().getCommunicator() == null
				|| !iIM.getBuddyList().getCommunicator().isShowing()); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000); // presences exchanged
	}

	/**
	 * The window must itself be the ActionListener. Its actionPerformed runs on the event thread
	 * with command "ok".
	 */
	static void ok(final Object w) throws Exception {
		edt(new Runnable() {
			public void run() {
				((java.awt.event.ActionListener)w).actionPerformed(new ActionEvent(w, 0, "ok"));
			}
		});
	}

	/** Clicks later, for buttons that open a modal dialog. */
	static void clickLater(final AbstractButton c) {
		// invokeLater rather than edt, because doClick on such a button blocks until the modal
		// dialog closes. The test thread stays free to answer the dialog through choose.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.doClick();
			}
		});
	}

	/**
	 * Only fields declared on the object's own class are found, not inherited ones.
	 */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The newest showing window of the class. */
	static Window window(Class type) throws Exception {
		// Tries 100 times, 100 ms apart. It scans getWindows from the end, which is taken as the
		// newest first.
		for (int n = 0; n < 100; n++) {
			Window[] w = Window.getWindows();
			for (int i = w.length - 1; i >= 0; i--) {
				if (type.isInstance(w[i]) && w[i].isShowing()) return w[i];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName());
	}

	/** Answers the file dialog that is open (or opens) with the file. */
	static void choose(final File f) throws Exception {
		JFileChooser fc = null;
		// Searches every showing window for a JFileChooser, for up to about 10 s, because the
		// dialog may still be opening after clickLater.
		for (int n = 0; n < 100 && fc == null; n++, Thread.sleep(100)) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length && fc == null; i++) {
				if (w[i].isShowing()) fc = (JFileChooser)find(w[i], JFileChooser.class);
			}
		}
		final JFileChooser c = fc;
		edt(new Runnable() {
			public void run() {
				// Selecting the file and approving it on the event thread closes the chooser as if
				// the user had confirmed.
				c.setSelectedFile(f);
				c.approveSelection();
			}
		});
	}

	/**
	 * Random content of the given size, in its own temporary folder, so the receiver sees exactly
	 * this name.
	 */
	static File file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		File f = new File(Files.createTempDirectory("out").toFile(), name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	static void sameBytes(File f, File g) throws Exception {
		// Waits up to 10 s for the copy to reach the original's length, then compares full
		// contents. A longer or still-growing copy fails.
		for (int i = 0; i < 100 && g.length() < f.length(); i++) Thread.sleep(100);
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(g.toPath()));
	}

	/**
	 * The recipient vector taken by the message and poll windows: only b's principal from the user
	 * cache.
	 */
	static Vector bobOnly() {
		return new Vector(Arrays.asList(new Object[] { UserCache.getPrincipal(b) }));
	}

	/**
	 * An alert with subject, HTML, a link and a file to a contact: he gets all of it and the
	 * status window shows read. His alert with a file shows in an alert window with the file,
	 * and is marked received, then read when closed.
	 */
	@Test
	public void alertsBothWays() throws Exception {
		final File f = file("plan.txt", 5000);
		edt(new Runnable() {
			public void run() {
				new AddMsg(bobOnly(), null, 1);
			}
		});
		// Subject, HTML body with a link, an inline image and an attached file are all filled in
		// before sending.
		final AddMsg w = (AddMsg)window(AddMsg.class);
		w.txtSubject.setText("Lunch");
		w.txtMessage.setText("<html><body><b>Hi</b> <a href=\"http://127.0.0.1/menu\">menu</a></body></html>");
		w.chkStatus.setSelected(true);
		final File img = file("red.png", 200);
		edt(new Runnable() {
			public void run() {
				w.doAddImage(img.getPath(), false, false);
			}
		});
		// The attach and save buttons open modal choosers, so the click goes through clickLater
		// and choose answers the dialog.
		clickLater(w.btnAttach);
		choose(f);
		// saved as HTML to a new file
		File html = new File(Files.createTempDirectory("html").toFile(), "Lunch.html");
		clickLater(w.btnSave);
		choose(html);
		// Waits up to 5 s for the saved HTML file to gain content.
		for (int i = 0; i < 50 && html.length() == 0; i++) Thread.sleep(100);
		assertTrue(new String(Files.readAllBytes(html.toPath()), "utf-8").contains("Hi"));
		ok(w);
		Message m = bob.next();
		assertEquals("Lunch", m.getHeader("subject"));
		String t = text(m);
		assertTrue(t, t.contains("<b>Hi</b>") && t.contains("href=\"http://127.0.0.1/menu\"") && t.contains("red.png"));
		// images first, then files; the receiver finds the images in his own received files
		assertEquals("red.png", m.getHeader(Manager.ATTACHMENT_KEY + "0"));
		assertEquals("plan.txt", m.getHeader(Manager.ATTACHMENT_KEY + "1"));
		// PATH carries the sender's default file folder with a trailing separator.
		assertEquals(FileStreaming.getInstance().getDefaultDir() + File.separator, m.getHeader("PATH"));
		sameBytes(f, new File(inbox, "plan.txt"));
		sameBytes(img, new File(inbox, "red.png"));
		// Bob marks the alert 1, then 7. The status window must come to show "Read" for him within
		// about 5 s.
		m.sendStatus(1);
		m.sendStatus(7);
		MsgStatus st = (MsgStatus)window(MsgStatus.class);
		for (int i = 0; i < 50 && !"Read".equals(st.tblStatus.getValueAt(0, 1)); i++) Thread.sleep(100);
		assertEquals("Read", st.tblStatus.getValueAt(0, 1));

		File g = file("notes.txt", 3000);
		// Now the other way: Bob's alert names notes.txt in attachment header 0, and the file
		// itself follows on the streaming service.
		Message r = sb.getNotificationService().createMessage(a);
		MessagePart part = r.newPart();
		part.setContent("see the notes", "text/plain");
		r.addPart(part);
		r.setContentType("text/plain");
		r.setHeader("subject", "Notes");
		r.setHeader(Manager.ATTACHMENT_KEY + "0", "notes.txt");
		sb.getNotificationService().sendMessage(r, bob);
		sb.getStreamingService().sendFile(a, g, bob);
		final InstantMessageBar bar = (InstantMessageBar)window(InstantMessageBar.class);
		sameBytes(g, FileStreaming.getInstance().getFile("notes.txt"));
		// Showing the alert window sends receipt 1; disposing it must then send receipt 7.
		waitFor(bob.heard, "receipt 1");
		edt(new Runnable() {
			public void run() {
				bar.dispose();
			}
		});
		waitFor(bob.heard, "receipt 7");
		// his alert stays in the news window's Alerts channel when the channels are read again, as
		// the news window's first opening and Manage News (on the worker) do
		edt(new Runnable() {
			public void run() {
				iIM.showTopicView();
			}
		});
		// refreshTopics runs off the event thread after the news window is open, as the channels
		// are read again.
		TopicManager.refreshTopics();
		assertEquals("Notes", TopicManager.getTopicMessages(TopicManager.ID_ALERT_ID)[0].getHeader("subject"));
	}

	/**
	 * A poll with a custom answer allowed: the contact's own answer shows in the results. His
	 * poll gets the answer chosen in the poll window.
	 */
	@Test
	public void pollsBothWays() throws Exception {
		edt(new Runnable() {
			public void run() {
				new PollUserCreation(null, bobOnly()).setVisible(true);
			}
		});
		PollUserCreation w = (PollUserCreation)window(PollUserCreation.class);
		((JFixedTextField)find(w, JFixedTextField.class)).setText("Pizza?");
		((JCheckBox)find(w, JCheckBox.class)).setSelected(true);
		// Only the question and the custom-answer box are set, yet the poll is expected to carry
		// two answers.
		ok(w);
		Message m = bob.next();
		assertEquals("application/x-iim-poll", m.getContentType());
		PollHelper h = new PollHelper(text(m));
		assertEquals("Pizza?", h.getQuestion());
		assertTrue(h.isCustomAnswerAllowed());
		assertEquals(2, h.countAnswers());
		// "Sushi" is not one of the listed answers, so the status window must count it under
		// "Other answers" and show it in Bob's row.
		Message r = sb.getNotificationService().createMessage(m.getOriginator());
		r.setContentType("application/x-iim-poll-reply");
		MessagePart p = r.newPart();
		p.setContent(h.createResponse("Sushi"));
		r.addPart(p);
		m.sendReply(r);
		MsgStatus st = (MsgStatus)window(MsgStatus.class);
		for (int i = 0; i < 50 && st.txtSummary.getText().indexOf("Other answers: 1") < 0; i++) Thread.sleep(100);
		assertTrue(st.txtSummary.getText(), st.txtSummary.getText().indexOf("Other answers: 1") >= 0);
		assertTrue(((String)st.tblStatus.getValueAt(0, 1)).indexOf("Sushi") > 0);

		// Poll to the client with custom answers off. Selecting index 1 in the poll window must
		// make Bob receive "No".
		com.sun.im.service.Poll tea = new com.sun.im.service.Poll("7", "Tea?", Arrays.asList(new String[] { "Yes", "No" }),
			false, "open", "none");
		Message q = sb.getNotificationService().createMessage(a);
		p = q.newPart();
		p.setContent(tea.toString(), "application/x-iim-poll");
		q.addPart(p);
		q.setContentType("application/x-iim-poll");
		sb.getNotificationService().sendMessage(q, bob);
		final PollUserView v = (PollUserView)window(PollUserView.class);
		((JList)find(v, JList.class)).setSelectedIndex(1);
		edt(new Runnable() {
			public void run() {
				try {
					// btnOk is private, so it is read by reflection and passed as the event
					// source.
					v.actionPerformed(new ActionEvent(get(v, "btnOk"), 0, "ok"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("No", tea.parseAnswer(text(bob.next())));
	}

	/**
	 * With edit null, a new post goes to the channel; otherwise the given message is opened for
	 * editing. Returns the window after ok.
	 */
	static AddMsg post(final NewsChannel nc, final Message edit, String body) throws Exception {
		edt(new Runnable() {
			public void run() {
				if (edit == null) new AddMsg(new Vector(Collections.singleton(nc)), null, 0);
				else new AddMsg(edit, nc);
			}
		});
		AddMsg w = (AddMsg)window(AddMsg.class);
		w.txtMessage.setText(body);
		ok(w);
		return w;
	}

	static Message newest(String id, int count) throws Exception {
		// Waits up to 5 s for the channel to hold exactly count messages, then returns the one at
		// index 0.
		for (int i = 0; i < 50 && TopicManager.getTopicMessages(id).length != count; i++) Thread.sleep(100);
		assertEquals(count, TopicManager.getTopicMessages(id).length);
		return TopicManager.getTopicMessages(id)[0];
	}

	/**
	 * Clicks a private button on the event thread and waits, so it must not be used for buttons
	 * that open modal dialogs.
	 */
	static void click(Object o, String name) throws Exception {
		final AbstractButton c = (AbstractButton)get(o, name);
		edt(new Runnable() {
			public void run() {
				c.doClick();
			}
		});
	}

	/**
	 * A channel others may read: the user subscribes and posts, the subscribed contact sees the
	 * post, the edit and the deletion. A new post flags the tab until it is looked at; marked
	 * seen, it is no longer shown. Then the channel is deleted.
	 */
	@Test
	public void newsChannel() throws Exception {
		// A unique channel id, so channels from earlier runs do not clash.
		final String id = "mj" + Long.toString(System.nanoTime(), 36);
		edt(new Runnable() {
			public void run() {
				iIM.showTopicView();
				assertTrue(iIM.addTopic(id, "Team", "localhost", 2));
				iIM.showTopicSubscription();
			}
		});
		// the news window opens at its saved size
		assertEquals(iIMPropsUtil.getTopicWindowDim(CurrentUserManager.getCurrentUserProperties()).height,
			iIM.getTopics().getTopicView().getHeight());
		final TopicSubscriptionPanel sp = (TopicSubscriptionPanel)find(window(TopicSubscriptionFrame.class),
			TopicSubscriptionPanel.class);
		// Gives the subscription list time to fill before the matching channel row is selected by
		// its destination.
		Thread.sleep(500);
		final JList l = (JList)get(sp, "lstTopics");
		edt(new Runnable() {
			public void run() {
				for (int i = 0; i < l.getModel().getSize(); i++) {
					Object o = l.getModel().getElementAt(i);
					if (o instanceof NewsChannel && id.equals(((NewsChannel)o).getDestination())) l.setSelectedIndex(i);
				}
			}
		});
		click(sp, "btnAddTopic");
		// Bob finds the same channel through his own news service and subscribes, so he hears
		// added and removed posts.
		NewsChannel cb = (NewsChannel)((NewsSession)sb.accessService("news")).listNewsChannels(id).iterator().next();
		cb.subscribe(bob);
		NewsChannel nc = TopicManager.getTopic(id);

		post(nc, null, "Release2");
		waitFor(bob.heard, "added Release2");
		Message m = newest(id, 1);
		// Editing is seen by the subscriber as removal of the old message id and addition of the
		// new text.
		post(nc, m, "Release21");
		waitFor(bob.heard, "removed " + m.getMessageId());
		waitFor(bob.heard, "added Release21");
		m = newest(id, 1);

		final TopicView v = iIM.getTopics().getTopicView();
		// the bottom row holds the window's buttons, Settings among them
		assertTrue(((AbstractButton)get(v, "btnDelete")).isShowing());
		assertTrue(((AbstractButton)get(v, "btnSettings")).isShowing());
		final BlinkableJTabbedPane tabs = (BlinkableJTabbedPane)get(v, "tabs");
		// The tab index is the channel's position in the view's queue. The new post flags it, and
		// selecting the tab must clear the flag.
		final int i = ((Vector)get(v, "queue")).indexOf(id);
		assertTrue(tabs.isAlertAt(i));
		edt(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(i);
			}
		});
		assertFalse(tabs.isAlertAt(i));
		// Deletes the displayed message; Bob must hear the removal of its id.
		click(v, "btnDelete");
		waitFor(bob.heard, "removed " + m.getMessageId());

		post(nc, null, "Notes");
		waitFor(bob.heard, "added Notes");
		final Message notes = newest(id, 1);
		// each message shown lists its own files only
		final Message withFile = sb.getNotificationService().createMessage(a);
		withFile.setHeader(Manager.ATTACHMENT_KEY + "0", "a.doc");
		final Method show = TopicView.class.getDeclaredMethod("displayMessage", new Class[] { Message.class });
		show.setAccessible(true);
		final AttachmentPanel files = (AttachmentPanel)get(v, "attachments");
		edt(new Runnable() {
			public void run() {
				try {
					show.invoke(v, new Object[] { withFile });
					assertTrue(files.attachmentsPresent());
					show.invoke(v, new Object[] { notes });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertFalse(files.attachmentsPresent());
		// Marking the shown message seen leaves the channel with nothing to show, as the title
		// must say.
		click(v, "btnRight");
		click(v, "miMarkAsSeen");
		assertTrue(v.getTitle(), v.getTitle().endsWith("No messages"));

		// Polls Bob's news service up to 5 s until no channel with this id remains.
		iIM.deleteTopic(nc);
		NewsSession ns = (NewsSession)sb.accessService("news");
		for (int n = 0; n < 50 && !ns.listNewsChannels(id).isEmpty(); n++) Thread.sleep(100);
		assertTrue(ns.listNewsChannels(id).isEmpty());
	}

	/**
	 * A file sent from a chat reaches the contact unchanged. A file from him is saved into the
	 * file the user chooses (same bytes); a second one is ignored.
	 */
	@Test
	public void filesBothWays() throws Exception {
		File f = file("data.bin", 30000);
		edt(new Runnable() {
			public void run() {
				iIM.startNewChat(new CollaborationPrincipal[] { UserCache.getPrincipal(b) });
			}
		});
		final RoomEditorViewContainer c = (RoomEditorViewContainer)find(window(RoomFrame.class),
			RoomEditorViewContainer.class);
		// The file is set on the chat container directly and sent with the next message. Bob's
		// listener accepts it into inbox.
		c.attach_file = f;
		edt(new Runnable() {
			public void run() {
				c.getBean().sendMessage();
			}
		});
		sameBytes(f, new File(inbox, "data.bin"));

		File g = file("back.bin", 20000);
		File to = new File(Files.createTempDirectory("saved").toFile(), "back.bin");
		sb.getStreamingService().sendFile(a, g, bob);
		// The incoming file raises a dialog whose Save button, looked up by its bundle label,
		// opens a modal chooser; choose answers it with the target file.
		clickLater(findButton(window(javax.swing.JDialog.class), FileStreaming.bundle.getString("Save")));
		choose(to);
		sameBytes(g, to);
		// For the second file Ignore is pressed, and the dialog must close within about 5 s.
		sb.getStreamingService().sendFile(a, file("more.bin", 100), bob);
		Window box = window(javax.swing.JDialog.class);
		clickLater(findButton(box, FileStreaming.bundle.getString("Ignore")));
		for (int i = 0; i < 50 && box.isShowing(); i++) Thread.sleep(100);
		assertFalse(box.isShowing());
	}
}
