/*
 * Feeds bean class names to MBeanManager, loads them and checks that a class that cannot be found
 * or initialised is skipped while the WebEx bean loads. The WebEx test sets the bean's parameters
 * to point at a local WebEx server, attaches its button to a test Room through MBeanManager, and
 * clicks it. It then answers each option pane the bean shows through answer. The texts posted to
 * the room, the URLs opened through the bound Client and the meetings kept by the server are then
 * checked, for a good password, a wrong one, and one with form-reserved characters.
 */
package com.meltatra.im.client.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.StartJobsTest;
import com.meltatra.im.client.swing.Client;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerConferenceListener;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.util.MNamingContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.Assume;
import org.junit.Test;

import stubs.webex.WebExServer;

/**
 * Beans named by the "mbean" parameter, loaded by MBeanManager once logged in, and the WebEx
 * button wired by MBeanRecord into a room, against the WebEx server stand-in.
 */
public class PluginBeansTest {

	static final String WEBEX = "com.sun.im.bean.webex.WebExIMBean";

	/** A bean whose class cannot be initialised, as with a missing resource or library. */
	public static class BrokenBean extends MessengerBeanFactory {
		/**
		 * Parsing "broken" throws NumberFormatException, so the first use of the class fails
		 * during static initialisation.
		 */
		static final int LOCATIONS = Integer.parseInt("broken");
		public void init() {
		}
		public int getLocations() {
			return LOCATIONS;
		}
		public MessengerEventListener getEventListener(MessengerContainer c) {
			return null;
		}
		public void removeEventListener(MessengerEventListener l) {
		}
	}

	/** A room: what the beans post into it. */
	static class Room extends JPanel implements MessengerConferenceContainer {
		/**
		 * Texts the bean posted, in order.
		 */
		List posted = new ArrayList();
		public void addTextMessage(String text) {
			posted.add(text);
		}
		public void addConferenceListener(MessengerConferenceListener l) {
		}
		public void removeConferenceListener(MessengerConferenceListener l) {
		}
		public MessengerAppContext getAppContext() {
			return MessengerAppContext.getAppContext();
		}
		public Component getComponent() {
			return this;
		}
		public void outputError(String text) {
		}
		public void setServerArchive(boolean b) {
		}
	}

	/**
	 * Returns the last bean of that class among the container's beans, or null; a null bean list
	 * counts as empty.
	 */
	static MessengerBeanFactory loaded(String container, String name) {
		MessengerBeanFactory found = null;
		List l = MBeanManager.getBeans(container);
		for (Iterator i = l == null ? new ArrayList().iterator() : l.iterator(); i.hasNext(); ) {
			MessengerBeanFactory f = (MessengerBeanFactory)i.next();
			if (f.getClass().getName().equals(name)) {
				found = f;
			}
		}
		return found;
	}

	@Test
	public void beansThatCannotBeLoadedAreSkipped() {
		Manager.createLogger();
		// Three names: a class that does not exist, the class that fails to initialise, then the
		// WebEx bean, which must still load after the two failures.
		MBeanManager.init("no.such.Bean," + BrokenBean.class.getName() + "," + WEBEX);
		MBeanManager.load();
		assertTrue(loaded(MBeanManager.MBEAN_CONFERENCE, WEBEX) != null);
		assertTrue(loaded(MBeanManager.MBEAN_CHAT, WEBEX) != null);
		// Neither of the failing classes may end up among all the loaded beans.
		for (Iterator i = MBeanManager.getBeans().iterator(); i.hasNext(); ) {
			assertFalse(i.next().getClass().getName().indexOf("Broken") >= 0);
		}
	}

	/** Answers the next option pane shown (Yes/OK, with the text if it asks for one); returns its message. */
	static String answer(String text) throws Exception {
		// Up to 200 passes with 50 ms sleeps before giving up.
		for (int n = 0; n < 200; n++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				// Only showing dialogs are searched for an option pane.
				JOptionPane p = w[i] instanceof JDialog && w[i].isShowing() ? pane((JDialog)w[i]) : null;
				if (p != null) {
					if (p.getWantsInput()) {
						p.setInputValue(text);
					}
					// Setting the pane's value closes the dialog that holds it, as pressing OK
					// would.
					p.setValue(new Integer(JOptionPane.OK_OPTION));
					// Waits until the dialog has gone, so the next call cannot answer the same one
					// again.
					while (w[i].isShowing()) {
						Thread.sleep(20);
					}
					return String.valueOf(p.getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Depth-first; the first option pane found wins.
	 */
	static JOptionPane pane(Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component x = c.getComponent(i);
			JOptionPane p = x instanceof JOptionPane ? (JOptionPane)x : x instanceof Container ? pane((Container)x) : null;
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Presses the WebEx button of a new room with the given WebEx password; returns the dialogs' messages. */
	List press(final Room room, List urls, int port, String password, int dialogs) throws Exception {
		// Every WebEx address points at the local server on the given port, and WaitTime is set to
		// 0.
		WebStartManager.setParameter("webexuser", "wuser");
		WebStartManager.setParameter("webexpassword", password);
		WebStartManager.setParameter("webexsiteid", "1");
		WebStartManager.setParameter("webexpartnerid", "1");
		WebStartManager.setParameter("webexurl", "http://127.0.0.1:" + port);
		WebStartManager.setParameter("webexphpurl", "http://127.0.0.1:" + port);
		WebStartManager.setParameter("webeximjspurl", "http://127.0.0.1:" + port);
		WebStartManager.setParameter("WaitTime", "0");
		final List shown = urls;
		// The bound Client records each URL the bean asks to show instead of opening it.
		MNamingContext.bind("mbean.appcontext", new Client(null) {
			public void showURL(String url, String target) {
				shown.add(url);
			}
		});
		MBeanManager.init(WEBEX);
		MBeanManager.load();
		final JButton b = new JButton();
		// Ties the bean's button to the room; the record it returns carries the button's label.
		MBeanRecord r = MBeanManager.addComponent(room, loaded(MBeanManager.MBEAN_CONFERENCE, WEBEX), b);
		MBeanManager.startActionListeners(room);
		final JFrame window = new JFrame(); // the room's window, which keeps the Swing thread running
		StartJobsTest.edt(new Runnable() {
			public void run() {
				window.getContentPane().add(room);
				window.pack();
				window.setVisible(true);
				b.doClick(); // on the Swing thread, as a user's click
			}
		});
		List seen = new ArrayList();
		// Each expected dialog is answered with "Weekly sync", which becomes the meeting name when
		// a text is asked for.
		for (int i = 0; i < dialogs; i++) {
			seen.add(answer("Weekly sync"));
		}
		// Waits up to 5 s for the button to be enabled again before closing the room.
		for (int n = 0; n < 100 && !b.isEnabled(); n++) {
			Thread.sleep(50);
		}
		MBeanManager.close(room);
		window.dispose();
		assertEquals("Web Meeting", r.getLabel());
		return seen;
	}

	@Test
	public void webExButtonPostsTheJoinLinkOfANewMeeting() throws Exception {
		// Skipped without a display, since windows and dialogs are opened.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		WebExServer server = new WebExServer(0);
		server.addUser("wuser", "wpass");
		server.start();
		try {
			Room room = new Room();
			List urls = new ArrayList();
			// Two dialogs are answered for a good login.
			press(room, urls, server.getPort(), "wpass", 2);
			assertEquals(2, room.posted.size());
			String link = (String)room.posted.get(1);
			// The meeting key is the text between "MK=" and the closing quote of the link, and is
			// used to look up the meeting on the server.
			String key = link.substring(link.indexOf("MK=") + 3, link.indexOf("\">"));
			assertEquals("<a href=\"http://127.0.0.1:" + server.getPort() + "/WebExJoin.jsp?MK=" + key
				+ "\">Click here to join the web meeting</a>", link);
			assertEquals("Weekly sync", server.getMeeting(key).name);
			assertEquals("wuser", server.getMeeting(key).host);
			// The first URL shown carries the WebEx user and password, and the new meeting's key.
			assertTrue(((String)urls.get(0)).indexOf("/WebExHM.jsp?user=wuser&password=wpass&") > 0);
			assertTrue(((String)urls.get(0)).indexOf("&MK=" + key + "&") > 0);

			// a refused WebEx login: the error dialog, and no link
			room = new Room();
			// With a wrong password a third dialog comes, and its message is the error.
			List seen = press(room, new ArrayList(), server.getPort(), "wrong", 3);
			assertEquals("The web meeting could not be created.", seen.get(2));
			// Only one text is posted, because no join link follows the refused login.
			assertEquals(1, room.posted.size());

			// a password with characters that a form reserves
			server.addUser("wuser", "p&ss=w rd");
			room = new Room();
			// Two posts mean that the login with a password holding &, = and a space succeeded.
			press(room, new ArrayList(), server.getPort(), "p&ss=w rd", 2);
			assertEquals(2, room.posted.size());
		} finally {
			server.close();
		}
	}
}
