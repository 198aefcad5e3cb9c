package com.meltatra.im.client.swing.communicator;

import static com.meltatra.im.client.StartJobsTest.edt;
import static com.meltatra.im.client.StartJobsTest.find;
import static com.meltatra.im.client.StartJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.StartJobsTest;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.dialogs.AddContact;
import com.meltatra.im.client.swing.dialogs.AuthSubscription;
import com.meltatra.im.client.swing.dialogs.UserSearch;
import com.meltatra.im.client.swing.dialogs.WatcherStatusDialog;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.xmpp.XMPPSessionProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * From the running messenger against ejabberd under a display: contacts by
 * search and by id, authorization, watchers, groups, drag and drop, save and import, view options;
 * then the rules they rest on. One messenger (user a) runs for the class, the other users are
 * online through the service API.
 */
public class ContactJobsTest {

	static final String MY = BuddyListManager.ID_MY_CONTACTS;
	static SafeResourceBundle dialogs = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
	static String a;
	static Communicator c;

	@BeforeClass
	public static void start() throws Exception {
		StartJobsTest.needsDisplayAndServer();
		a = user("a");
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		iIM.main(new String[] { "server=localhost", "uid=" + a, "token=secret" });
		for (int i = 0; i < 200 && (iIM.getBuddyList() == null || iIM.getBuddyList().getCommunicator() == null
				|| !iIM.getBuddyList().getCommunicator().isShowing()); i++) {
			Thread.sleep(100);
		}
		c = iIM.getBuddyList().getCommunicator();
		a += "@localhost";
	}

	static void ctl(String args) throws Exception {
		Process p = new ProcessBuilder(("/tmp/xmpp/ejabberd/ctl.sh " + args).split(" ")).redirectErrorStream(true).start();
		while (p.getInputStream().read() >= 0) ;
		assertEquals(args, 0, p.waitFor());
	}

	/** A new user with a vCard (the user search finds only those), named "Full" + id. */
	static String user(String p) throws Exception {
		String n = "cj" + p + Integer.toString(new Random().nextInt(1 << 30), 36);
		ctl("register " + n + " localhost secret");
		ctl("set_vcard " + n + " localhost FN Full" + n);
		return n;
	}

	/**
	 * Another user online through the API. The log gets "ask " + uid for each subscription request
	 * (authorized and asked back when answer is set) and uid + " " + status for each presence.
	 */
	static CollaborationSession online(String u, final boolean answer, final List log) throws Exception {
		final CollaborationSession s = new XMPPSessionProvider().openSession("localhost", u, "secret",
			new CollaborationSessionListener() {
				public void onError(CollaborationException e) {}
			});
		s.getPresenceService().initialize(new PresenceServiceListener() {
			public void onSubscribeRequest(Presence p) {
				String uid = StringUtility.removeResource(((PresenceTuple)p.getTuples().iterator().next()).getContact());
				log.add("ask " + uid);
				try {
					if (answer) {
						s.getPresenceService().authorize(uid);
						s.getPresenceService().subscribe(uid);
					}
				} catch (CollaborationException e) {}
			}
		});
		s.getPresenceService().addPresenceInfoListener(new PresenceInfoListener() {
			public void onPresenceInfo(String xml) {
				try {
					PresenceTuple t = (PresenceTuple)new PresenceHelper(xml).getTuples().iterator().next();
					log.add(t.getId() + " " + t.getStatus());
				} catch (CollaborationException e) {}
			}
			public void onError(String who, String text) {}
		});
		PresenceTuple t = new PresenceTuple(u + "@localhost/test");
		t.setStatus(PresenceService.OPEN);
		Presence p = new Presence(u + "@localhost");
		p.addTuple(t);
		s.getPresenceService().publish(p);
		return s;
	}

	/** Chooses the Communicator menu item (a private field) as a user would, without waiting. */
	static void menu(String field) throws Exception {
		Field f = Communicator.class.getDeclaredField(field);
		f.setAccessible(true);
		final AbstractButton mi = (AbstractButton)f.get(c);
		edt(new Runnable() {
			public void run() {
				c.setUserGroupMenu();
			}
		});
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mi.doClick();
			}
		});
	}

	/** The showing window of the type, waited for. */
	static Window window(Class type) throws Exception {
		for (int n = 0; n < 100; n++) {
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (w[i].isShowing() && (type.isInstance(w[i]) || find(w[i], type) != null)) return w[i];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getName());
	}

	/** Clicks the button with this text or action command. */
	static void click(Container c, String text) throws Exception {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && (text.equals(((AbstractButton)cs[i]).getText())
					|| text.equals(((AbstractButton)cs[i]).getActionCommand()))) {
				final AbstractButton b = (AbstractButton)cs[i];
				edt(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return;
			}
			if (cs[i] instanceof Container) click((Container)cs[i], text);
		}
	}

	/** Answers the next option pane: the input text (or null), then OK or Yes. */
	static void reply(final String input) throws Exception {
		Window w = window(JOptionPane.class);
		if (input != null) ((JTextField)find(w, JTextField.class)).setText(input);
		click(w, UIManager.getString("OptionPane.okButtonText"));
		click(w, UIManager.getString("OptionPane.yesButtonText"));
	}

	/** Answers the next authorization request: accept (adding the contact if asked) or deny. */
	static void authorize(boolean accept, boolean add) throws Exception {
		Window w = window(AuthSubscription.class);
		if (!accept) click(w, dialogs.getString("Authorization_Deny"));
		else if (!add) click(w, dialogs.getString("Auth_chk_add"));
		click(w, "ok");
	}

	/** Picks the file in the next file chooser. */
	static void choose(File f) throws Exception {
		final JFileChooser fc = (JFileChooser)find(window(JFileChooser.class), JFileChooser.class);
		final File file = f;
		edt(new Runnable() {
			public void run() {
				fc.setSelectedFile(file);
				fc.approveSelection();
			}
		});
	}

	/** The tree path of the group, or of the contact (by uid) in it; null if not shown. */
	static TreePath path(String group, String uid) {
		JTree t = tree();
		for (int i = 0; i < t.getRowCount(); i++) {
			TreePath p = t.getPathForRow(i);
			Object n = p.getLastPathComponent();
			if (uid == null && n instanceof ContactFolderTreeNode && group.equals(n.toString())) return p;
			if (uid != null && n instanceof ContactTreeNode && group.equals(p.getParentPath().getLastPathComponent().toString())
					&& uid.equals(((ContactTreeNode)n).getPrincipal().getUID())) return p;
		}
		return null;
	}

	/** Waits until the tree shows (or no longer shows) the path. */
	static TreePath shown(String group, String uid, boolean shown) throws Exception {
		for (int i = 0; i < 100 && (path(group, uid) != null) != shown; i++) {
			c.pnlBuddy.expandGroups();
			Thread.sleep(100);
		}
		assertEquals(group + " " + uid, shown, path(group, uid) != null);
		return path(group, uid);
	}

	static JTree tree() {
		return (JTree)find(c.pnlBuddy, JTree.class);
	}

	static void select(String group, String uid) throws Exception {
		final TreePath p = shown(group, uid, true);
		edt(new Runnable() {
			public void run() {
				tree().setSelectionPath(p);
			}
		});
	}

	/** Drags the contact onto the group with the mouse; with copy, Ctrl is held. */
	static void drag(String from, String uid, String to, boolean copy) throws Exception {
		JTree t = tree();
		Point o = t.getLocationOnScreen();
		Rectangle s = t.getPathBounds(shown(from, uid, true)), d = t.getPathBounds(shown(to, null, true));
		Robot r = new Robot();
		r.setAutoDelay(40);
		r.mouseMove(o.x + s.x + 10, o.y + s.y + s.height / 2);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++) {
			if (copy && i == 3) r.keyPress(KeyEvent.VK_CONTROL);
			r.mouseMove(o.x + s.x + 10, o.y + s.y + s.height / 2 + (d.y - s.y) * i / 10);
		}
		r.delay(300);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		if (copy) r.keyRelease(KeyEvent.VK_CONTROL);
	}

	static List folders(String uid) throws Exception {
		List l = new ArrayList();
		PersonalStoreEntry e = Manager._personalStoreSession.getEntry("contact", uid);
		for (Iterator i = e.getFolders().iterator(); i.hasNext(); ) {
			l.add(((PersonalStoreFolder)i.next()).getDisplayName());
		}
		Collections.sort(l);
		return l;
	}

	static void add(final String uid, final String group) throws Exception {
		edt(new Runnable() {
			public void run() {
				c.addElementsToBuddyListGroup(new String[] { uid }, group);
				c.updateBuddylist(false);
			}
		});
	}

	/**
	 * The user finds one contact by name and one by id and adds both (as Add Contacts
	 * does); the one online authorizes and asks back, the user accepts; each then sees the other
	 * online.
	 */
	@Test
	public void addContactBySearchAndById() throws Exception {
		String b = user("b"), d = user("d");
		List log = new ArrayList();
		online(b, true, log);
		final CollaborationPrincipal[] found = {
			Manager._personalStoreSession.searchPrincipals(1, "Full" + b)[0],
			Manager._personalStoreSession.searchPrincipals(0, d)[0] };
		assertEquals(b + "@localhost", found[0].getUID());
		assertEquals(d + "@localhost", found[1].getUID());
		// as the results list shows them
		assertTrue(UserCache.formatUserGroupDisplay(found[0], dialogs.getString("searchresults_format"), null)
			.endsWith("Full" + b + " <" + b + "@localhost>"));
		edt(new Runnable() {
			public void run() {
				c.addElementsToBuddyListGroup(found, MY);
				c.updateBuddylist(false);
			}
		});
		waitFor(log, "ask " + a);
		authorize(true, true);
		waitFor(log, a + " OPEN");
		shown(MY, b + "@localhost", true);
		shown(MY, d + "@localhost", true);
		for (int i = 0; i < 50 && !UserStatusManager.getUserInfoObject(b + "@localhost").isOnLine(); i++) Thread.sleep(100);
		assertTrue(UserStatusManager.getUserInfoObject(b + "@localhost").isOnLine());
	}

	/**
	 * In the search window, a name that matches nobody after one that matched a user empties the
	 * results.
	 */
	@Test
	public void userSearchFindingNobody() throws Exception {
		String h = user("h");
		edt(new Runnable() {
			public void run() {
				new UserSearch(c, false, false).setVisible(true);
			}
		});
		Window w = window(UserSearch.class);
		JList l = (JList)find(w, JList.class);
		JTextField t = (JTextField)find(w, JTextField.class);
		t.setText("Full" + h);
		click(w, "Search");
		for (int i = 0; i < 50 && l.getModel().getSize() != 1; i++) Thread.sleep(100);
		assertEquals(1, l.getModel().getSize());
		t.setText("Nobody" + h);
		click(w, "Search");
		for (int i = 0; i < 50 && l.getModel().getSize() != 0; i++) Thread.sleep(100);
		assertEquals(0, l.getModel().getSize());
		w.dispose();
	}

	/**
	 * One request is accepted without adding the asker, who is then a watcher; from the
	 * watchers list the user adds him to the contacts. Another request is denied.
	 */
	@Test
	public void authorizeDenyAndWatchers() throws Exception {
		String e = user("e"), f = user("f");
		List le = new ArrayList(), lf = new ArrayList();
		online(e, true, le).getPresenceService().subscribe(a);
		authorize(true, false);
		waitFor(le, a + " OPEN");
		CollaborationSession sf = online(f, false, lf);
		sf.getPresenceService().subscribe(a);
		authorize(false, false);

		menu("miViewOthers");
		Window w = window(WatcherStatusDialog.class);
		final JList list = (JList)find(w, JList.class);
		final int[] at = { -1 };
		for (int i = 0; i < list.getModel().getSize(); i++) {
			if ((e + "@localhost").equals(((PersonalStoreEntry)list.getModel().getElementAt(i)).getEntryId())) at[0] = i;
		}
		assertTrue(at[0] >= 0);
		edt(new Runnable() {
			public void run() {
				list.setSelectedIndex(at[0]);
			}
		});
		click(w, dialogs.getString("Add_To_Contact_List"));
		click(w, "ok");
		waitFor(le, "ask " + a);
		shown(MY, e + "@localhost", true);

		PersonalContact pc = null;
		for (int i = 0; i < 50 && (pc == null || pc.getInboundSubscriptionStatus() != 0); i++) {
			Thread.sleep(100);
			pc = (PersonalContact)sf.getPersonalStoreService().getEntry("contact", a);
		}
		assertEquals(0, pc.getInboundSubscriptionStatus());
	}

	/**
	 * New group, move and copy a contact into it by drag and drop, rename the group and
	 * the contact, delete the contact from one group and the group; re-request an authorization
	 * the contact took back.
	 */
	@Test
	public void groupsAndContactsInTheTree() throws Exception {
		String g = user("g"), u = g + "@localhost", w = "W" + g, v = "V" + g;
		List log = new ArrayList();
		CollaborationSession sg = online(g, false, log);
		add(u, MY);
		waitFor(log, "ask " + a);

		menu("miNewGroup");
		reply(w);
		shown(w, null, true);
		drag(MY, u, w, false);
		shown(w, u, true);
		shown(MY, u, false);
		assertEquals(Collections.singletonList(w), folders(u));
		drag(w, u, MY, true);
		shown(MY, u, true);
		assertEquals(2, folders(u).size());
		// listed once among all contacts, as the alert and privacy lists take them
		assertEquals(1, Collections.frequency(Arrays.asList(BuddyListManager.getAllElementsIDs()), u));

		select(w, null);
		menu("miRenameGroup");
		reply(v);
		shown(v, u, true);
		select(v, u);
		menu("miRename_Contact");
		reply("Gee");
		for (int i = 0; i < 50 && !"Gee".equals(path(v, u).getLastPathComponent().toString()); i++) Thread.sleep(100);
		assertEquals("Gee", path(v, u).getLastPathComponent().toString());
		assertEquals("Gee", Manager._personalStoreSession.getEntry("contact", u).getDisplayName());

		select(v, u);
		menu("miDelete");
		reply(null);
		shown(v, u, false);
		assertEquals(Collections.singletonList(MY), folders(u));
		select(v, null);
		menu("miDelete");
		reply(null);
		shown(v, null, false);

		sg.getPresenceService().cancel(a);
		for (int i = 0; i < 50 && ((PersonalContact)Manager._personalStoreSession.getEntry("contact", u))
				.getInboundSubscriptionStatus() != 0; i++) Thread.sleep(100);
		log.clear();
		select(MY, u);
		menu("miAuthorize_Again");
		waitFor(log, "ask " + a);
	}

	/** The contact list saved to a .iim file; a file with another group imported. */
	@Test
	public void saveAndImportContacts() throws Exception {
		String h = user("h"), k = user("k"), i = "I" + h;
		List log = new ArrayList();
		online(k, false, log);
		add(h + "@localhost", MY);
		File f = File.createTempFile("contacts", ".iim");
		menu("miSave");
		choose(f);
		for (int n = 0; n < 50 && f.length() == 0; n++) Thread.sleep(100);
		String saved = new String(Files.readAllBytes(f.toPath()), "utf-8");
		assertTrue(saved, saved.startsWith("~~~"));
		assertTrue(saved, saved.contains("~~~" + MY + "\n") && saved.contains(h + "@localhost\n"));

		FileWriter out = new FileWriter(f);
		out.write("~~~" + i + "\n" + k + "@localhost\n");
		out.close();
		menu("miImport");
		choose(f);
		shown(i, k + "@localhost", true);
		waitFor(log, "ask " + a);

		// an id that matches several users opens Add Contact with them to pick from
		String m = user("m");
		user(m.substring(2)); // another user whose id starts with m
		out = new FileWriter(f);
		out.write("~~~" + i + "\n" + m + "*\n");
		out.close();
		menu("miImport");
		choose(f);
		Window w = window(AddContact.class);
		JList l = (JList)find(w, JList.class);
		for (int n = 0; n < 50 && l.getModel().getSize() < 2; n++) Thread.sleep(100);
		assertEquals(2, l.getModel().getSize());
		w.dispose();
	}

	/** View, hide offline contacts, tool bar and status bar; the choices are kept. */
	@Test
	public void viewOptions() throws Exception {
		String m = user("m"), u = m + "@localhost", g = "O" + m;
		ctl("add_rosteritem " + a.split("@")[0] + " localhost " + m + " localhost Em " + g + " both");
		for (int i = 0; i < 50 && Manager._personalStoreSession.getEntry("contact", u) == null; i++) Thread.sleep(100);
		BuddyListManager.loadBuddyListNow();
		edt(new Runnable() {
			public void run() {
				c.updateBuddylist(false);
			}
		});
		shown(g, u, true);
		try {
			menu("miOfflineOnly");
			shown(g, u, false);
			assertFalse(iIMPropsUtil.getShowOnlyOfflineContacts(CurrentUserManager.getCurrentUserProperties()));
			menu("miToolBar");
			menu("miStatusBar");
			Thread.sleep(500);
			assertFalse(c.pnlButtons.isVisible());
			assertFalse(c.pnlStatus.isVisible());
			Properties p = CurrentUserManager.getCurrentUserProperties();
			assertFalse(iIMPropsUtil.getShowToolBar(p) || iIMPropsUtil.getShowStatusBar(p));
		} finally {
			menu("miOfflineOnly");
			menu("miToolBar");
			menu("miStatusBar");
		}
		shown(g, u, true);
	}

	/**
	 * Rule: the subscription status codes in the tree. A pending contact (inbound 2) shows as
	 * pending and goes with Show Pending Contacts; one without any subscription (0, 0) needs
	 * authorization and stays even with offline contacts hidden; a watcher (0, 1) is only in the
	 * watchers list.
	 */
	@Test
	public void subscriptionStatusInTheTree() throws Exception {
		String n = user("n") + "@localhost", w = user("w") + "@localhost", q = user("q") + "@localhost", g = "S" + n;
		ctl("add_rosteritem " + a.split("@")[0] + " localhost " + n.split("@")[0] + " localhost N " + g + " none");
		ctl("add_rosteritem " + a.split("@")[0] + " localhost " + w.split("@")[0] + " localhost W " + g + " from");
		add(q, g);
		for (int i = 0; i < 50 && (Manager._personalStoreSession.getEntry("contact", w) == null
				|| ((PersonalContact)Manager._personalStoreSession.getEntry("contact", q)).getInboundSubscriptionStatus() != 2); i++) {
			Thread.sleep(100);
		}
		BuddyListManager.loadBuddyListNow();
		edt(new Runnable() {
			public void run() {
				c.updateBuddylist(false);
			}
		});
		assertEquals(PresenceService.PENDING, UserStatusManager.getUserInfoObject(q).getCurrentStatus());
		assertEquals(PresenceService.CLOSED, UserStatusManager.getUserInfoObject(n).getCurrentStatus());
		shown(g, w, false);
		List ws = new ArrayList();
		for (Iterator i = BuddyListManager.getWatchers().iterator(); i.hasNext(); ) ws.add(((PersonalStoreEntry)i.next()).getEntryId());
		assertTrue(ws.contains(w) && !ws.contains(n) && !ws.contains(q));
		try {
			menu("miPending");
			shown(g, q, false);
			menu("miOfflineOnly");
			shown(g, n, true);
			assertTrue(BuddyListManager.isAuthorizationReq(((ContactTreeNode)path(g, n).getLastPathComponent()).getPrincipal()));
		} finally {
			menu("miPending");
			menu("miOfflineOnly");
		}
		shown(g, q, true);
	}

	/**
	 * Rule: on save the groups' expansion ("My Contacts" as My_Contacts) is merged into a copy of
	 * the settings, which goes to the server profile: without merge the profile holds just that,
	 * with merge other keys stay.
	 */
	@Test
	public void groupExpansionMergedOnSave() throws Exception {
		String key = "cust.grp.expand." + MY.replace(' ', '_');
		Thread.sleep(1000); // saves queued by the other tests
		BuddyListManager.setBuddyListGroupCollapsed(MY);
		try {
			other();
			Manager.saveAllPropertiesToServer(false, false);
			assertEquals("false", profile(key));
			assertNull(profile("other"));
			other();
			Manager.saveAllPropertiesToServer(false, true);
			assertEquals("false", profile(key));
			assertEquals("1", profile("other"));
		} finally {
			BuddyListManager.setBuddyListGroupExpanded(MY);
		}
	}

	/** A key the settings do not have, put into the profile. */
	static void other() throws Exception {
		PersonalProfile pp = Manager._personalStoreSession.getProfile();
		pp.setProperty("other", "1");
		pp.save();
	}

	/** The property as the server keeps it, read in a session of its own. */
	static String profile(String key) throws Exception {
		CollaborationSession s = new XMPPSessionProvider().openSession("localhost", a.split("@")[0], "secret",
			new CollaborationSessionListener() {
				public void onError(CollaborationException e) {}
			});
		String v = StringUtility.getFirstAttr(s.getPersonalStoreService().getProfile().getProperty(key));
		s.logout();
		return v;
	}
}
