package com.meltatra.im.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.XMPPSessionProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start jobs, run as a user would: the iIM main against ejabberd on 127.0.0.1:5222, under a
 * display (xvfb-run). Skipped without a display or without the server.
 */
public class StartJobsTest {

	/**
	 * Control script run by ctl; its being executable is one condition for running the tests.
	 */
	static final String CTL = "/tmp/xmpp/ejabberd/ctl.sh";
	/**
	 * Supplies the labels and messages the tests compare, so they match in any locale the bundle
	 * resolves to.
	 */
	static SafeResourceBundle loginBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

	@BeforeClass
	public static void needsDisplayAndServer() {
		// A failed Assume marks the tests as skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		boolean up = false;
		try {
			// Connecting proves something listens on the port; any exception leaves up false.
			new Socket("127.0.0.1", 5222).close();
			up = new File(CTL).canExecute();
		} catch (Exception e) {}
		Assume.assumeTrue(up);
	}

	static void ctl(String a) throws Exception {
		// The command is split on single spaces, so no argument may contain one. The output is
		// read to its end before waitFor, so the child cannot block on a full pipe. The command
		// text is the assertion message for a nonzero exit.
		Process p = new ProcessBuilder((CTL + " " + a).split(" ")).redirectErrorStream(true).start();
		while (p.getInputStream().read() >= 0) ;
		assertEquals(a, 0, p.waitFor());
	}

	/** Two new users, each in the other's contacts (group Friends). */
	static String[] friends() throws Exception {
		// The prefix is random up to 30 bits and written in base 36. For example, nextInt
		// returning 36 gives "cc10", so the users are cc10a and cc10b.
		String n = "cc" + Integer.toString(new Random().nextInt(1 << 30), 36);
		String[] u = { n + "a", n + "b" };
		for (int i = 0; i < 2; i++) ctl("register " + u[i] + " localhost secret");
		// Each user gets the other as a roster item with a nickname, group Friends and
		// subscription both. This is why both sides see each other's presence.
		ctl("add_rosteritem " + u[0] + " localhost " + u[1] + " localhost Bob Friends both");
		ctl("add_rosteritem " + u[1] + " localhost " + u[0] + " localhost Alice Friends both");
		return u;
	}

	/** The second user, online and noting each status of the first one. */
	static CollaborationSession watch(String user, final String watched, final List statuses) throws Exception {
		// Logs in with "secret", the password friends registers; session errors are ignored.
		CollaborationSession s = new XMPPSessionProvider().openSession("localhost", user, "secret",
			new CollaborationSessionListener() {
				public void onError(CollaborationException e) {}
			});
		s.getPresenceService().addPresenceInfoListener(new PresenceInfoListener() {
			public void onPresenceInfo(String xml) {
				try {
					// Only the first tuple of each presence document is read. Statuses of other
					// users and unparsable documents are dropped.
					PresenceTuple t = (PresenceTuple)new PresenceHelper(xml).getTuples().iterator().next();
					if (t.getId().equals(watched + "@localhost")) statuses.add(t.getStatus());
				} catch (CollaborationException e) {}
			}
			public void onError(String who, String text) {}
		});
		String uid = user + "@localhost";
		// In XMPP a session gets its contacts' presence only after sending its own initial
		// presence, so this OPEN publish starts the notifications.
		PresenceTuple t = new PresenceTuple(uid + "/test");
		t.setStatus(PresenceService.OPEN);
		Presence p = new Presence(uid);
		p.addTuple(t);
		s.getPresenceService().publish(p);
		return s;
	}

	/** Runs r on the Swing thread and waits for it. */
	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Polls about 10 seconds, 100 times at 100 ms; the failure message shows what was collected.
	 */
	public static void waitFor(List l, Object o) throws Exception {
		for (int i = 0; i < 100 && !l.contains(o); i++) Thread.sleep(100);
		assertTrue(l + " lacks " + o, l.contains(o));
	}

	/**
	 * Depth-first in component order: each component is tested before its children, and the first
	 * match wins. Null if none matches.
	 */
	public static Component find(Container c, Class type) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (type.isInstance(cs[i])) return cs[i];
			if (cs[i] instanceof Container) {
				Component f = find((Container)cs[i], type);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * Same walk as find, matching a button whose text equals text exactly.
	 */
	public static AbstractButton findButton(Container c, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && text.equals(((AbstractButton)cs[i]).getText())) return (AbstractButton)cs[i];
			if (cs[i] instanceof Container) {
				AbstractButton f = findButton((Container)cs[i], text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The message of the option pane the login dialog shows; the pane is closed. */
	static Object optionPaneMessage() throws Exception {
		// Polls up to about 15 seconds. The first showing JDialog that holds a JOptionPane is
		// disposed and its message returned; null if none appears.
		for (int n = 0; n < 150; n++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (w[i] instanceof JDialog && w[i].isShowing()) {
					JOptionPane p = (JOptionPane)find(((JDialog)w[i]).getContentPane(), JOptionPane.class);
					if (p != null) {
						w[i].dispose();
						return p.getMessage();
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Start, then log in from the dialog: an empty server and a wrong password keep the dialog
	 * with their messages; the right password opens the contact list with the user's groups, and
	 * the other user sees the user online.
	 */
	@Test
	public void startAndLogInFromTheDialog() throws Exception {
		String[] u = friends();
		List seen = new ArrayList();
		watch(u[1], u[0], seen);
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdir();
		System.setProperty("user.home", home.getPath());

		iIM.main(new String[] { "server=localhost" });
		// the server field is under "More"
		final AbstractButton more = findButton(iIM._login.getContentPane(), loginBundle.getString("LoginDialog_moredetails"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				more.doClick();
			}
		});
		JComboBox server = (JComboBox)find(iIM._login.getContentPane(), JComboBox.class);
		JPasswordField password = (JPasswordField)find(iIM._login.getContentPane(), JPasswordField.class);
		assertTrue(iIM._login.isShowing());
		assertEquals("localhost", server.getEditor().getItem());
		// the fields of the More tabs are wide enough to use, the Proxy tab's port too
		Field port = LoginDialog.class.getDeclaredField("txtProxyPort");
		port.setAccessible(true);
		assertTrue(((Component)port.get(iIM._login)).getWidth() >= 40);

		iIM._login.setUID(u[0]);
		password.setText("wrong");
		// With an empty server and a wrong password, the invalid-server message is expected first,
		// so the server is checked before the credentials.
		server.getEditor().setItem("");
		iIM._login.ok();
		assertEquals(loginBundle.getString("DefaultLoginDialog_invalid_server_address"), optionPaneMessage());
		server.getEditor().setItem("localhost");
		iIM._login.ok();
		assertEquals(loginBundle.getString("DefaultLoginDialog_return_auth_exception"), optionPaneMessage());
		// A failed authentication leaves the dialog open for another try.
		assertTrue(iIM._login.isShowing());

		password.setText("secret");
		iIM._login.ok();
		// Waits about 10 seconds for the contact window; the assertion after it fails if it never
		// shows.
		for (int i = 0; i < 100 && (iIM.getBuddyList() == null || iIM.getBuddyList().getCommunicator() == null
				|| !iIM.getBuddyList().getCommunicator().isShowing()); i++) {
			Thread.sleep(100);
		}
		assertTrue(iIM.getBuddyList().getCommunicator().isShowing());
		assertTrue(Arrays.asList(BuddyListManager.getBuddyListGroups()).contains("Friends"));
		CollaborationPrincipal[] f = BuddyListManager.getBuddyListGroupElements("Friends");
		// The Friends group's first element is the other user, set by friends.
		assertEquals(u[1] + "@localhost", f[0].getUID());
		waitFor(seen, PresenceService.OPEN);
	}

	/**
	 * Auto logon from the saved properties file, then File, Exit (in a program of its own, as the
	 * exit ends it): the user is online, then offline, the program ends and the settings are on
	 * the server.
	 */
	@Test
	public void autoLogonFromSavedFileThenExit() throws Exception {
		String[] u = friends();
		List seen = new ArrayList();
		watch(u[1], u[0], seen);
		File home = File.createTempFile("home", "");
		home.delete();
		// mkdirs also creates the home directory removed just above.
		new File(home, ".sunmsgr").mkdirs();
		Properties p = new Properties();
		p.setProperty("net.nms", "localhost");
		p.setProperty("net.user", u[0]);
		p.setProperty("net.password", "secret");
		FileOutputStream out = new FileOutputStream(new File(home, ".sunmsgr/messenger.properties"));
		p.store(out, null);
		out.close();

		// Runs ExitJob in a new JVM with this class path and the temporary home. Its output goes
		// to out.txt in that home.
		Process child = new ProcessBuilder(new String[] {
			System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
			"-cp", System.getProperty("java.class.path"), ExitJob.class.getName() })
			.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
		waitFor(seen, PresenceService.OPEN);
		// Waits up to 60 seconds; exitValue throws IllegalThreadStateException while the child
		// still runs.
		for (int i = 0; i < 600; i++) {
			try {
				child.exitValue();
				break;
			} catch (IllegalThreadStateException e) {
				Thread.sleep(100);
			}
		}
		// ExitJob exits 3 when the contact list never shows, so 0 means it got as far as File,
		// Exit.
		assertEquals(0, child.exitValue());
		waitFor(seen, PresenceService.CLOSED);

		// A fresh login as the first user reads the profile stored on the server. FIRST_TIME_IN
		// being "false" shows the exiting client saved its settings.
		CollaborationSession s = new XMPPSessionProvider().openSession("localhost", u[0], "secret",
			new CollaborationSessionListener() {
				public void onError(CollaborationException e) {}
			});
		assertEquals("false", StringUtility.getFirstAttr(
			s.getPersonalStoreService().getProfile().getProperty("FIRST_TIME_IN")));
		s.logout();
	}
}
