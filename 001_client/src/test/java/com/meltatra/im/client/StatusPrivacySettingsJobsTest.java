/*
 * Drives the running client, logged in as u[0] under a fresh home folder, while a second session
 * logs in as u[1] and records every presence it hears from u[0] in heard as "STATUS note". Most
 * tests act on the client's windows through reflection (field) and Swing lookups (button, window,
 * find), then wait until the peer hears the change or a window shows a text. The privacy tests
 * call UserAccessControl directly and read the lists back. The gateway test plays an external
 * component (gateway) on a raw socket. The reconnect test kicks the session with the server's
 * control command and watches the status bar and heard.
 */
package com.meltatra.im.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.Client;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.config.AdvancedPanel;
import com.meltatra.im.client.swing.config.PrivacySettingsPanel;
import com.meltatra.im.client.swing.config.Settings;
import com.meltatra.im.client.swing.dialogs.AboutDialog;
import com.meltatra.im.client.swing.dialogs.Status;
import com.meltatra.im.client.swing.login.ServiceRegistrationPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.xmpp.XMPPSessionProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Status, privacy, gateways, settings, help and reconnect, done in the running client (logged
 * in to ejabberd as u[0], under a display) with the contact u[1] online in a session of its own.
 */
public class StatusPrivacySettingsJobsTest {

	/**
	 * u[0] is the user logged in to the client and u[1] the contact in the peer session; both come
	 * from StartJobsTest.friends.
	 */
	static String[] u;
	static String alice, bob;
	/**
	 * Session of u[1], opened before the client starts so that the client's first presence is
	 * already recorded in heard.
	 */
	static CollaborationSession peer;
	/** What the peer heard of alice: "STATUS note". */
	static List heard = new Vector();

	@BeforeClass
	public static void logIn() throws Exception {
		// Every other step needs both a display and a running server.
		StartJobsTest.needsDisplayAndServer();
		u = StartJobsTest.friends();
		alice = u[0] + "@localhost";
		bob = u[1] + "@localhost";
		peer = new XMPPSessionProvider().openSession("localhost", u[1], "secret", new CollaborationSessionListener() {
			public void onError(CollaborationException e) {}
		});
		peer.getPresenceService().addPresenceInfoListener(new PresenceInfoListener() {
			public void onPresenceInfo(String xml) {
				try {
					// Only the first tuple of each presence is read; a parse failure is dropped by
					// the catch below.
					PresenceTuple t = (PresenceTuple)new PresenceHelper(xml).getTuples().iterator().next();
					// Only u[0]'s presence is kept; a missing note prints as "null", so invisible
					// is heard as "CLOSED null".
					if (t.getId().equals(alice)) heard.add(t.getStatus() + " " + t.getNote());
				} catch (CollaborationException e) {}
			}
			public void onError(String who, String text) {}
		});
		// The peer goes online before the client logs in, so the contact is online from the start.
		publish(PresenceService.OPEN, null);
		// A temporary file is made only to get a unique name; it is then deleted and made again as
		// a directory, so whatever the client keeps under user.home starts out empty.
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdir();
		System.setProperty("user.home", home.getPath());
		// Starts the real client with the server, user id and token arguments.
		iIM.main(new String[] { "server=localhost", "uid=" + u[0], "token=secret" });
		// Polls up to 150 times at 100 ms (15 s) until the main window exists and is showing.
		for (int i = 0; i < 150 && (iIM.getBuddyList() == null || iIM.getBuddyList().getCommunicator() == null
				|| !iIM.getBuddyList().getCommunicator().isShowing()); i++) Thread.sleep(100);
		// The peer hearing u[0] online confirms that login finished and the presence path works
		// before any test runs.
		StartJobsTest.waitFor(heard, "OPEN Online");
	}

	/**
	 * Publishes u[1]'s presence as the resource "peer"; the note may be null.
	 */
	static void publish(String status, String note) throws Exception {
		PresenceTuple t = new PresenceTuple(bob + "/peer");
		t.setStatus(status);
		t.addNote(note);
		com.sun.im.service.Presence p = new com.sun.im.service.Presence(bob);
		p.addTuple(t);
		peer.getPresenceService().publish(p);
	}

	static Communicator communicator() {
		return iIM.getBuddyList().getCommunicator();
	}

	/**
	 * Uses getDeclaredField, so it only finds fields declared on the object's own class, not
	 * inherited ones, and throws NoSuchFieldException otherwise.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Clicks, and waits for the click unless a modal dialog opens from it. */
	static void click(final AbstractButton b, boolean wait) throws Exception {
		Runnable r = new Runnable() {
			public void run() {
				b.doClick();
			}
		};
		// invokeAndWait would block while a modal dialog opened by the click stays open, so
		// callers pass false for such buttons.
		if (wait) SwingUtilities.invokeAndWait(r);
		else SwingUtilities.invokeLater(r);
	}

	/** The button of that text or action command. */
	static AbstractButton button(Container c, String s) {
		// Depth-first search: the first button in component order whose text or action command
		// equals s wins, and null means none.
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && (s.equals(((AbstractButton)cs[i]).getText())
					|| s.equals(((AbstractButton)cs[i]).getActionCommand()))) return (AbstractButton)cs[i];
			if (cs[i] instanceof Container) {
				AbstractButton f = button((Container)cs[i], s);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The showing window of that class, waited for. */
	static Window window(Class type) throws Exception {
		// Tries 100 times at 100 ms (10 s), then gives null.
		for (int n = 0; n < 100; n++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) if (type.isInstance(w[i]) && w[i].isShowing()) return w[i];
			Thread.sleep(100);
		}
		return null;
	}

	/** Whether a showing window has text holding s. */
	static boolean shows(Container c, String s) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			// A matching component counts only while it is showing, so a hidden or closed window's
			// text is ignored.
			if (cs[i] instanceof JTextComponent && ((JTextComponent)cs[i]).getText().indexOf(s) >= 0 && cs[i].isShowing()) return true;
			if (cs[i] instanceof Container && shows((Container)cs[i], s)) return true;
		}
		return false;
	}

	/**
	 * Searches every window the JVM knows of; shows keeps only the texts that are showing.
	 */
	static boolean anyWindowShows(String s) {
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++) if (shows(w[i], s)) return true;
		return false;
	}

	/**
	 * Sends one single-part message from u[1] to u[0], which the client shows in a window.
	 */
	static void send(String text) throws Exception {
		Message m = peer.getNotificationService().createMessage(alice);
		m.setHeader("subject", "test");
		MessagePart p = m.newPart();
		p.setContent(text);
		m.addPart(p);
		peer.getNotificationService().sendMessage(m);
	}

	/**
	 * File, Change my status: busy, away, invisible, online and a custom text each reach the other
	 * user; with Alert if status changes on the contact, his new status comes as an alert.
	 */
	@Test
	public void myStatusIsSeenAndAWatchedStatusChangeAlerts() throws Exception {
		Communicator c = communicator();
		String[] items = { "miStatusBusy", "miStatusAway", "miStatusInvisible", "miStatusOnline" };
		// Paired by index with items; invisible is heard as CLOSED with no note.
		String[] seen = { "BUSY Busy", "AWAY Away", "CLOSED null", "OPEN Online" };
		for (int i = 0; i < items.length; i++) {
			// Cleared on each pass so that waitFor matches the presence from this click, not an
			// older one.
			heard.clear();
			click((AbstractButton)field(c, items[i]), true);
			StartJobsTest.waitFor(heard, seen[i]);
		}
		// No wait, because the custom status dialog is modal and would block invokeAndWait.
		click((AbstractButton)field(c, "miStatusCustom"), false);
		Status d = (Status)window(Status.class);
		((JTextField)StartJobsTest.find(d.getContentPane(), JTextField.class)).setText("Writing the report");
		click(button(d, "ok"), true);
		StartJobsTest.waitFor(heard, "OPEN Writing the report");

		final JTree tree = (JTree)StartJobsTest.find(c.getContentPane(), JTree.class);
		// The tree selection is changed on the Swing thread before the watch item reads it.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tree.setSelectionRow(1);
			}
		});
		click((AbstractButton)field(c, "miWatchUserStatus"), true);
		// u[1] changes status with a note; the watch set above should bring that note up in a
		// client window.
		publish(PresenceService.AWAY, "gone fishing");
		// Polls up to 50 times at 100 ms (5 s) for the alert.
		for (int i = 0; i < 50 && !anyWindowShows("gone fishing"); i++) Thread.sleep(100);
		assertTrue(anyWindowShows("gone fishing"));
	}

	/** An active list that denies bob's messages stops them; back to visible to all they come. */
	@Test
	public void activeListStopsTheDeniedUsersMessages() throws Exception {
		// Builds a list that blocks u[1]'s messages, stores it on the server, then makes it the
		// active list.
		PrivacyList l = UserAccessControl.createNewPrivacyList("nobob");
		UserAccessControl.blockMessageFromUsers(new String[] { bob }, l);
		UserAccessControl.setPrivacyList("nobob", l);
		PrivacySettingsPanel.activatePrivacyList("nobob");
		send("blocked text");
		peer.listPrivacyLists(); // the message has left before the list changes
		// Back to the built-in visible-to-all list, after which u[1]'s messages must pass again.
		PrivacySettingsPanel.activatePrivacyList(UserAccessControl.localizedVisibleToAll);
		send("passed text");
		for (int i = 0; i < 50 && !anyWindowShows("passed text"); i++) Thread.sleep(100);
		assertTrue(anyWindowShows("passed text"));
		// Checked only after the later text arrived, so the earlier one had time to appear if it
		// had not been blocked.
		assertFalse(anyWindowShows("blocked text"));
	}

	/**
	 * Flattens a list to "type access resource subject," per item in list order, so a whole list
	 * compares as one string.
	 */
	static String items(PrivacyList l) {
		StringBuffer b = new StringBuffer();
		for (Iterator i = l.getPrivacyItems().iterator(); i.hasNext(); ) {
			PrivacyItem p = (PrivacyItem)i.next();
			b.append(p.getType() + " " + p.getAccess() + " " + p.getResource() + " " + p.getSubject() + ",");
		}
		return b.toString();
	}

	/**
	 * The editor's lists: the named users, groups or subscriptions first, in order, then one item
	 * for everyone else; the server keeps them as built. Invisible to all is built afresh.
	 */
	@Test
	public void privacyListBuilding() throws Exception {
		PrivacyList l = UserAccessControl.createNewPrivacyList("built");
		UserAccessControl.showPresenceToUsersInContactFolders(new String[] { "Friends" }, l);
		UserAccessControl.blockMessageFromUsers(new String[] { bob }, l);
		// Each builder call adds its named entries followed by one catch-all item, so the two
		// calls give four items in this order.
		String built = "group 1 2 Friends,null 2 2 null,jid 2 4 " + bob + ",null 1 4 null,";
		assertEquals(built, items(l));
		UserAccessControl.setPrivacyList("built", l);
		// The list read back from the server must equal the one stored.
		assertEquals(built, items(UserAccessControl.getPrivacyList("built")));

		l = UserAccessControl.createNewPrivacyList("contacts");
		// With no users, only the catch-all item is added, which is why the expected string starts
		// with "null 2 2 null".
		UserAccessControl.showPresenceToUsers(new String[0], l);
		UserAccessControl.showPresenceToUsersInContactList(l);
		UserAccessControl.blockMessagesFromNonBuddy(l);
		assertEquals("null 2 2 null,subscription 1 2 to,subscription 1 2 both,null 2 2 null,"
			+ "subscription 1 4 to,subscription 1 4 both,null 2 4 null,", items(l));

		// Stored under the localized invisible-to-all name, the list is rebuilt rather than taken
		// from l, so the server copy holds one item.
		UserAccessControl.setPrivacyList(UserAccessControl.localizedInvisibleToAll, l);
		assertEquals("null 2 2 null,", items(Manager._session.getPrivacyList(UserAccessControl.invisibleToAllPrivListName)));
	}

	/** The services the server offers: none on ejabberd; a gateway, once one is there, with its register dialog. */
	@Test
	public void gatewaysAndTheirRegisterDialog() throws Exception {
		final Communicator c = communicator();
		final JMenu register = (JMenu)field(c, "registerMenu");
		Runnable list = new Runnable() {
			public void run() {
				// Opening the menu is what fills it with the server's services; it runs on the
				// Swing thread like a real menu event.
				c.menuSelected(new MenuEvent(register));
			}
		};
		SwingUtilities.invokeAndWait(list);
		// Before any gateway connects, the menu stays empty.
		assertEquals(0, register.getItemCount());
		// Once the gateway is connected, filling again lists it under the name from its disco#info
		// identity.
		Socket gw = gateway();
		try {
			SwingUtilities.invokeAndWait(list);
			assertEquals("ICQ Transport", register.getItem(0).getText());
			// No wait, because the register dialog is modal.
			click(register.getItem(0), false);
			final ServiceRegistrationPanel d = (ServiceRegistrationPanel)window(ServiceRegistrationPanel.class);
			assertNotNull(d);
			// closed with the window's close button: cancelled, as Cancel does
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				}
			});
			// Closing by the window button leaves no values, as Cancel does.
			assertNull(d.getValues());
		} finally {
			// Closing the socket ends the responder thread: its read then fails or reports end of
			// stream.
			gw.close();
		}
	}

	/** A gateway on ejabberd's component port (XEP-0114) that asks for a user name and password. */
	static Socket gateway() throws Exception {
		final Socket s = new Socket("127.0.0.1", 5275);
		final Writer w = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
		final Reader r = new InputStreamReader(s.getInputStream(), "UTF-8");
		// Opens a component stream addressed to gateway.localhost.
		w.write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='gateway.localhost'>");
		w.flush();
		StringBuffer b = new StringBuffer();
		char[] c = new char[4096];
		Matcher m;
		while (!(m = Pattern.compile("<stream:stream[^>]* id=['\"]([^'\"]+)").matcher(b)).find()) b.append(c, 0, r.read(c));
		// The handshake value is the SHA-1 of the stream id followed by the component password.
		byte[] h = MessageDigest.getInstance("SHA-1").digest((m.group(1) + "secret").getBytes("UTF-8"));
		// %040x pads to 40 hex digits; BigInteger drops leading zero bytes, so a digest starting
		// with 0x00 would otherwise print only 38 digits.
		w.write("<handshake>" + String.format("%040x", new BigInteger(1, h)) + "</handshake>");
		w.flush();
		while (b.indexOf("<handshake/>") < 0) b.append(c, 0, r.read(c));
		// Answers every iq sent to the gateway until the stream ends, on a thread of its own so
		// the test can go on.
		new Thread() {
			public void run() {
				try {
					StringBuffer b = new StringBuffer();
					char[] c = new char[4096];
					// (?s) lets an iq body span lines, and the lazy body stops at the first
					// closing tag; the groups are the sender, the id and the body.
					Pattern iq = Pattern.compile("(?s)<iq [^>]*from=['\"]([^'\"]+)['\"][^>]* id=['\"]([^'\"]+)['\"][^>]*>(.*?)</iq>");
					for (int n; (n = r.read(c)) > 0; ) {
						b.append(c, 0, n);
						Matcher m;
						while ((m = iq.matcher(b)).find()) {
							// A disco#info query gets the gateway identity; any other iq, such as
							// the register query, gets a form asking for a user name and password.
							String q = m.group(3).indexOf("disco#info") > 0
								? "<query xmlns='http://jabber.org/protocol/disco#info'><identity category='gateway' type='icq' name='ICQ Transport'/></query>"
								: "<query xmlns='jabber:iq:register'><username/><password/></query>";
							// The result goes back to the sender with the same id, which is how
							// the client pairs it with its request.
							w.write("<iq type='result' from='gateway.localhost' to='" + m.group(1) + "' id='" + m.group(2) + "'>" + q + "</iq>");
							w.flush();
							// Drops the answered stanza so the next find starts at the following
							// one.
							b.delete(0, m.end());
						}
					}
				} catch (Exception e) {}
			}
		}.start();
		return s;
	}

	/**
	 * Tools, Settings: each tab opens; a sound switched off is saved to the server profile, kept
	 * in the running client and there after logging in again. Help shows the settings topic.
	 */
	@Test
	public void settingsTabsAndAChangeKeptOnTheServer() throws Exception {
		click((AbstractButton)field(communicator(), "miSettings"), true);
		final Settings s = (Settings)window(Settings.class);
		final JTabbedPane tabs = (JTabbedPane)StartJobsTest.find(s.getContentPane(), JTabbedPane.class);
		// Expects exactly seven tabs.
		assertEquals(7, tabs.getTabCount());
		for (int i = 0; i < tabs.getTabCount(); i++) {
			final int n = i;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					tabs.setSelectedIndex(n);
				}
			});
			// Selecting a tab must bring its page on screen.
			assertTrue(tabs.getComponentAt(i).isShowing());
		}
		SafeResourceBundle config = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
		// The box is found by its localized label from the config bundle.
		AbstractButton box = button(tabs, config.getString("chkOnStatusChange_text"));
		assertTrue(box.isSelected());
		box.setSelected(false);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Sends the dialog's "help" action on the Swing thread, as its Help button would.
				s.actionPerformed(new ActionEvent(s, 0, "help"));
			}
		});
		Container help = null;
		// Polls up to 5 s for the help frame.
		for (int i = 0; i < 50 && (help = helpFrame()) == null; i++) Thread.sleep(100);
		assertTrue(((JEditorPane)StartJobsTest.find(help, JEditorPane.class)).getPage().getPath().endsWith("/usersettings.html"));
		// OK saves the settings, both locally and to the server profile.
		click(button(s, "ok"), true);
		// the alerts channel stays subscribed once
		assertEquals(1, Collections.frequency(Arrays.asList(TopicManager.getSubscribedTopicIDs()),
			TopicManager.ID_TOPIC_ALERT_ID));

		// A second session of the same user reads the profile as stored on the server.
		CollaborationSession again = new XMPPSessionProvider().openSession("localhost", u[0], "secret", new CollaborationSessionListener() {
			public void onError(CollaborationException e) {}
		});
		assertFalse(iIMPropsUtil.isPlaySoundOnStatusChangeEnabled(
			UserPropsManager.loadUserProperties(again.getPersonalStoreService().getProfile())));
		again.logout();
		// The running client's own properties must hold the change too.
		assertFalse(iIMPropsUtil.isPlaySoundOnStatusChangeEnabled(CurrentUserManager.getCurrentUserProperties()));
	}

	/**
	 * First showing JFrame titled "Help", or null.
	 */
	static Container helpFrame() {
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++) {
			if (w[i] instanceof JFrame && "Help".equals(((JFrame)w[i]).getTitle()) && w[i].isShowing()) return (Container)w[i];
		}
		return null;
	}

	/**
	 * The Advanced tab's idle and away times (shown where the native library loaded): a stored
	 * time selects its own item and turns its box on, 0 turns it off; each item saves its own
	 * time and an unchecked box saves 0.
	 */
	@Test
	public void idleAndAwayTimes() throws Exception {
		// The idle and away controls need the native library flag, so it is forced on and restored
		// in the finally block.
		boolean loaded = JNILink.JNI_LOADED;
		JNILink.JNI_LOADED = true;
		try {
			AdvancedPanel a = new AdvancedPanel();
			JComboBox idle = (JComboBox)field(a, "cmbIdle"), away = (JComboBox)field(a, "cmbAway");
			JCheckBox idleBox = (JCheckBox)field(a, "chkAIdle"), awayBox = (JCheckBox)field(a, "chkAway");
			SafeResourceBundle config = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
			Properties p = new Properties();
			iIMPropsUtil.setIdleTime(p, 5);
			iIMPropsUtil.setAwayTime(p, 120);
			// A stored idle time of 5 selects the after5 item and a stored away time of 120
			// selects the after2 item; both boxes turn on.
			a.initProperties(p);
			assertEquals(config.getString("after5"), idle.getSelectedItem());
			assertEquals(config.getString("after2"), away.getSelectedItem());
			assertTrue(idleBox.isSelected() && idle.isEnabled() && awayBox.isSelected());
			iIMPropsUtil.setIdleTime(p, 0);
			// An idle time of 0 clears the box and disables its list.
			a.initProperties(p);
			assertFalse(idleBox.isSelected() || idle.isEnabled());

			idleBox.setSelected(true);
			// Index 0 of each list saves 5 for idle and 30 for away, as asserted below.
			idle.setSelectedIndex(0);
			away.setSelectedIndex(0);
			a.putProperties(p);
			assertEquals(5, iIMPropsUtil.getIdleTime(p));
			assertEquals(30, iIMPropsUtil.getAwayTime(p));
			awayBox.setSelected(false);
			a.putProperties(p);
			// An unchecked away box saves 0 whatever item is selected.
			assertEquals(0, iIMPropsUtil.getAwayTime(p));
		} finally {
			JNILink.JNI_LOADED = loaded;
		}
	}

	/** Help, About: the version, and the server of the session. */
	@Test
	public void aboutShowsVersionAndServer() throws Exception {
		final AboutDialog[] d = new AboutDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Built on the Swing thread, with the main window as its owner.
				d[0] = new AboutDialog(communicator());
			}
		});
		JTable t = (JTable)StartJobsTest.find(d[0].getContentPane(), JTable.class);
		List values = new ArrayList();
		// Column 1 holds the values; the row order is not assumed, only that the values are
		// present.
		for (int i = 0; i < t.getRowCount(); i++) values.add(t.getValueAt(i, 1));
		// The values list is the failure message, so a miss shows what the dialog did hold.
		assertTrue(values.toString(), values.contains(iIM.VERSION) && values.contains("localhost") && values.contains("5222"));
		d[0].dispose();
	}

	/** The server drops the session: the status bar says it is reconnecting, then the user is online again. */
	@Test
	public void reconnectAfterTheServerDropsTheConnection() throws Exception {
		// Shortens the client's static wait before logging in again to 1000 ms so the test ends
		// quickly.
		Field f = Client.class.getDeclaredField("RELOGIN_WAIT");
		f.setAccessible(true);
		f.set(null, new Long(1000));
		heard.clear();
		// Asks the server's control command for u[0]'s resources; the first output line is the
		// session to kick.
		Process p = new ProcessBuilder(new String[] { StartJobsTest.CTL, "user_resources", u[0], "localhost" }).start();
		String resource = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		StartJobsTest.ctl("kick_session " + u[0] + " localhost " + resource + " test");
		// The peer sees u[0] go offline as "CLOSED null".
		StartJobsTest.waitFor(heard, "CLOSED null");
		// The status label sits inside the status panel, so two reflective reads are needed.
		JLabel status = (JLabel)field(field(communicator(), "pnlStatus"), "lblStatus");
		// "econnect" matches the status text whether the word starts with a capital or not; polls
		// up to 50 times at 20 ms (1 s).
		for (int i = 0; i < 50 && status.getText().indexOf("econnect") < 0; i++) Thread.sleep(20);
		assertTrue(status.getText(), status.getText().indexOf("econnect") >= 0);
		// Waits up to 10 s for a second presence after the offline one.
		for (int i = 0; i < 100 && heard.size() < 2; i++) Thread.sleep(100);
		// The last presence heard must be online again.
		assertTrue(heard.toString(), ((String)heard.get(heard.size() - 1)).startsWith("OPEN"));
	}
}
