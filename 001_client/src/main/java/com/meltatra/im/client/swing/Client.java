package com.meltatra.im.client.swing;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.StorageManager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.config.DestinationAdmin;
import com.meltatra.im.client.swing.config.Settings;
import com.meltatra.im.client.swing.dialogs.AlertDialog;
import com.meltatra.im.client.swing.dialogs.UserSearch;
import com.meltatra.im.client.swing.login.DefaultLoginDialog;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerException;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.desktop.util.MNamingContext;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationServiceListener;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreServiceListener;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PresenceTuple;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The messenger's side of a logged-in session. It listens on the session and its services and
 * hands each incoming message, invitation, presence and stream to the view that handles it,
 * logs in again after a lost connection, opens the settings and admin windows, and is the
 * application context the messenger beans see ("mbean.appcontext").
 */
public class Client extends MessengerAppContext
	implements CollaborationSessionListener, NotificationServiceListener,
			   ConferenceServiceListener, PresenceServiceListener,
			   PresenceInfoListener, PersonalStoreServiceListener {

	/**
	 * How many times a lost connection is tried again before the client gives up. Not final:
	 * code that finds the connection gone while the user still works raises it.
	 */
	public static int RELOGIN_ATTEMPTS = 10;

	/**
	 * Milliseconds to wait before each login attempt after the connection is lost.
	 */
	static long RELOGIN_WAIT = 20000;

	/**
	 * These are static, so every Client shares them, and a new login's Client sees the state the
	 * previous one left.
	 */
	private static boolean _connected = false;
	private static boolean _beansLoaded = false;
	private static Settings _settings = null;

	private DefaultLoginDialog _login;
	/**
	 * It is volatile because stop() sets it on one thread while the relogin thread and the
	 * session's callbacks read it.
	 */
	private volatile boolean _stopped = false;
	private Thread _reloginThread = null;

	public Client(DefaultLoginDialog login) {
		_login = login;
	}

	/**
	 * Called once the session is up: binds this client for the beans, listens on the services
	 * and reloads the caches the views read.
	 */
	public void init() {
		Manager.Out("Client.init()");
		MNamingContext.bind("mbean.appcontext", this);
		_connected = true;
		addListeners();
		Manager.reloadManager();
		// the rooms tab reads the subscribed rooms from this cache
		RoomManager.refreshRooms();
		setFileStorageDir();
		// The beans are loaded once per run: a later Client (a new login) reuses them.
		if (!_beansLoaded) {
			_beansLoaded = true;
			// The flag is set before loading, so a load that throws is not tried again by a later
			// Client.
			MBeanManager.load();
		}
		Sound.initSound();
	}

	/**
	 * This client is replaced by a new one: it ignores further events and stops logging in again.
	 */
	public void stop() {
		_stopped = true;
		if (_reloginThread != null) {
			// The interrupt cuts the wait short. A login already under way is checked against
			// _stopped once it returns.
			_reloginThread.interrupt();
			_reloginThread = null;
		}
	}

	public static boolean isConnected() {
		return _connected;
	}

	/**
	 * Registers this client (and FileStreaming for files) on the current session's services.
	 */
	private void addListeners() {
		// Services that are null get no listener.
		if (Manager._session != null) {
			Manager._session.setSessionListener(this);
		}
		try {
			if (Manager._messageSession != null) {
				Manager._messageSession.initialize(this);
			}
			if (Manager._conferenceSession != null) {
				Manager._conferenceSession.initialize(this);
			}
			if (Manager._presenceSession != null) {
				Manager._presenceSession.initialize(this);
				Manager._presenceSession.addPresenceInfoListener(this);
			}
			if (Manager._personalStoreSession != null) {
				Manager._personalStoreSession.initialize(this);
			}
			if (Manager._streamingService != null) {
				// File streams go to the FileStreaming singleton, not to this client.
				Manager._streamingService.initialize(FileStreaming.getInstance());
			}
		} catch (CollaborationException e) {
			// The first failure ends the try, so the services after it get no listener.
			Manager.error("Client: could not listen on the services: " + e);
		}
	}

	/**
	 * Received files go to the message folder, where AddMsg keeps the images of the alerts the
	 * user writes: a forwarded alert names that folder in its PATH header, which the receiver
	 * replaces with this folder.
	 */
	private void setFileStorageDir() {
		String cache = StorageManager.USER_CACHE;
		File dir;
		// An empty USER_CACHE is treated like null, and the folder falls back to
		// <tmpdir>/LOCAL_CACHE_DIR.
		if (cache != null && cache.length() > 0) {
			dir = new File(cache);
		} else {
			dir = new File(System.getProperty("java.io.tmpdir"), Manager.LOCAL_CACHE_DIR);
		}
		FileStreaming.getInstance().setDefaultFileStorageDir(dir);
	}

	/**
	 * Opens the windows of the flavor, sends the initial presence and joins the rooms given as
	 * autojoin / autoinvite parameters.
	 */
	public void showViews(int flavor) {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		if (p == null) {
			p = new Properties();
		}
		// The flag is read before the views open and cleared after, so the whole of this login
		// counts as the first.
		boolean first = iIMPropsUtil.isFirstTimeIn(p);

		if (flavor == Manager.FLAVOR_NEWS) {
			iIM.showTopicView();
		} else if (flavor != Manager.FLAVOR_POPUP) {
			if (Manager.ALLOW_PRESENCE_ACCESS || Manager.ALLOW_ROOM_ACCESS) {
				// The first time in, the list is shown even if the user asked for it minimized.
				iIM.showBuddyList(!first && !iIMPropsUtil.getShowBuddyWin(p));
			}
			if (Manager.ALLOW_NEWS_ACCESS && iIMPropsUtil.isShowTopicEnabled(p)) {
				iIM.showTopicView();
			}
		}
		if (first) {
			iIMPropsUtil.setFirstTimeIn(p, false);
		}

		// This runs after the views open, so it can use the contact list's communicator. Without a
		// contact list, the status is set directly.
		sendInitialPresence();
		autoJoinRooms();
	}

	private void sendInitialPresence() {
		if (!Manager.ALLOW_PRESENCE_PUBLISH) {
			return;
		}
		Communicator c = getCommunicator();
		if (c != null) {
			c.sendInitialOnlinePresence();
		} else {
			UserStatusManager.setCurrentUserStatusToServerNow(CurrentUserManager.getCurrUsrUIDWithResource(),
				"OPEN", UserStatusManager.ONLINE_MSG);
		}
	}

	/**
	 * Enters each autojoin room and starts a chat with each autoinvite list of users.
	 */
	private void autoJoinRooms() {
		Iterator i = RoomManager.getAutoJoin().iterator();
		while (i.hasNext()) {
			String id = (String)i.next();
			try {
				Conference c = Manager._conferenceSession.getPublicConference(id);
				if (c != null) {
					iIM.enterRoom(c);
				} else {
					Manager.Out("Client: no room to join automatically: " + id);
				}
			} catch (CollaborationException e) {
				Manager.Out("Client: could not join " + id + ": " + e);
			}
		}
		i = RoomManager.getAutoInvite().iterator();
		while (i.hasNext()) {
			List uids = (List)i.next();
			List users = new ArrayList();
			for (Iterator u = uids.iterator(); u.hasNext(); ) {
				// Unknown users are dropped, and a list with no known user starts no chat.
				CollaborationPrincipal cp = UserCache.getPrincipal((String)u.next());
				if (cp != null) {
					users.add(cp);
				}
			}
			if (!users.isEmpty()) {
				iIM.startNewChat((CollaborationPrincipal[])users.toArray(new CollaborationPrincipal[users.size()]));
			}
		}
	}

	private static Communicator getCommunicator() {
		BuddyList b = iIM.getBuddyList();
		return b == null ? null : b.getCommunicator();
	}

	// =========================================================================
	// Incoming messages
	// =========================================================================

	/**
	 * Polls, poll replies and moderated room messages go to their views; alerts (text and URL
	 * messages) wait for their attachments and are then shown; anything else goes to the beans.
	 */
	public void onMessage(final Message m) {
		// Events for a client that has been replaced are ignored.
		if (_stopped) {
			return;
		}
		String type = m.getContentType();
		Manager.Out("Client.onMessage(): " + type + " from " + m.getOriginator());
		if ("application/x-iim-poll".equals(type)) {
			// The poll is saved on the thread that delivered it; only the view work runs on the
			// event dispatch thread.
			saveReceived(m);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Poll.handlePollMsg(m);
				}
			});
		} else if ("application/x-iim-poll-reply".equals(type)) {
			saveReceived(m);
			// Unlike a poll, the reply is handled on the thread that delivered it.
			Poll.handlePollMsgReply(m);
		} else if ("application/x-iim-moderated".equals(type)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					iIM.handleModeratedChatMsg(m);
				}
			});
		} else if (type == null || type.startsWith("text/") || "application/x-iim-url".equals(type)) {
			List files = ClientMessageFactory.getAttachmentList(m);
			// With attachments switched off, the alert is shown at once without its files.
			if (files != null && !files.isEmpty() && Manager.ALLOW_ATTACHMENTS) {
				// shown by FileStreaming once the last file has arrived
				FileStreaming.getInstance().queueAlertMessage(m, new ArrayList(files));
			} else {
				handleAlertMsg(m);
			}
		} else {
			// This covers every content type not matched above.
			MBeanManager.processMessage(m);
		}
	}

	private static void saveReceived(Message m) {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		// Messages are only kept when the user has switched the local cache on.
		if (p != null && iIMPropsUtil.getStoreLocalCacheStatus(p)) {
			StorageManager.saveMsg(m, StorageManager.MSG_TYPE_RECEIVED);
		}
	}

	/**
	 * Shows a received alert, keeps it in the local cache and in the alerts topic.
	 */
	public static void handleAlertMsg(final Message m) {
		// Saving and the topic update run on the caller's thread; only the alert window runs on
		// the event dispatch thread.
		saveReceived(m);
		Topics.handleAlertMsg(m);
		iIM.fireSubscriptionListeners(TopicManager.ID_ALERT_ID, SubscriptionEvent.NEWTOPICMESSAGE, m.getMessageId());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Alert.handleAlertMsg(m);
			}
		});
	}

	public void onInvite(final Conference conference, final InviteMessage message) {
		if (_stopped) {
			return;
		}
		// With no chat, the invitation is declined at once rather than left unanswered.
		if (iIM._chat == null) {
			try {
				message.rsvp(false);
			} catch (CollaborationException e) {
				Manager.Out("Client.onInvite(): " + e);
			}
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Chat.handleInviteMsg(conference, message);
			}
		});
	}

	public void onSubscribeRequest(final Presence p) {
		if (_stopped) {
			return;
		}
		// Without a contact list the request stays pending until the next login.
		final Communicator c = getCommunicator();
		if (c != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					c.handleOnSubscribeRequest(p);
				}
			});
		}
	}

	/**
	 * Stores the status of each tuple, then lets the contact list show the change.
	 */
	public void onPresenceInfo(String presenceInfo) {
		if (_stopped) {
			return;
		}
		try {
			// When parsing fails, nothing is stored and the contact list is not told.
			PresenceHelper ph = new PresenceHelper(presenceInfo);
			Iterator i = ph.getTuples().iterator();
			while (i.hasNext()) {
				PresenceTuple pt = (PresenceTuple)i.next();
				UserStatusManager.storeUserStatus(pt.getContact(), pt.getStatus(), pt.getNote(), pt.getPriority());
			}
		} catch (CollaborationException e) {
			Manager.Out("Client.onPresenceInfo(): " + e);
			return;
		}
		// The statuses are stored before the list is told, so it reads the new ones.
		Communicator c = getCommunicator();
		if (c != null) {
			c.onPresenceInfo(presenceInfo);
		}
	}

	public void onError(String presentityURL, String errorText) {
		Manager.Out("Client: presence error for " + presentityURL + ": " + errorText);
	}

	// =========================================================================
	// Lost connection
	// =========================================================================

	/**
	 * The session reports a lost connection here. While the program exits (no session any more)
	 * nothing is done.
	 */
	public void onError(CollaborationException e) {
		Manager.Out("Client.onError(): " + e);
		// The session is null while the program exits.
		if (_stopped || Manager._session == null) {
			return;
		}
		// This must be cleared before reLogOn, which returns at once while connected.
		_connected = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				iIM.connectionLost();
			}
		});
		// This runs on the session's thread. It only starts the relogin thread and returns.
		reLogOn();
	}

	/**
	 * Logs in again in the background, unless connected or already trying.
	 */
	public synchronized void reLogOn() {
		// Being synchronized, two errors at once start one thread. The isAlive test lets a thread
		// that has given up be replaced on the next error.
		if (_connected || _stopped || (_reloginThread != null && _reloginThread.isAlive())) {
			return;
		}
		_reloginThread = new Thread(new ReLoginRunnable(), "relogin");
		// A daemon thread does not keep the JVM running at exit.
		_reloginThread.setDaemon(true);
		_reloginThread.start();
	}

	/**
	 * Tries up to RELOGIN_ATTEMPTS times (read each time round), RELOGIN_WAIT apart. On success
	 * the listeners and caches are set up again, the contact list is reloaded and the status the
	 * user had is sent again.
	 */
	private class ReLoginRunnable implements Runnable {
		public void run() {
			// RELOGIN_ATTEMPTS is read each round, so raising it extends a run already under way.
			// With 10 attempts and 20000 ms, the client gives up after about 200 s plus the login
			// times.
			for (int n = 1; n <= RELOGIN_ATTEMPTS && !_stopped; n++) {
				final String count = Integer.toString(n);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						BuddyList b = iIM.getBuddyList();
						if (b != null) b.updateReconnectStatusLabel(count);
					}
				});
				try {
					// The wait comes before every attempt, the first included, so the first try is
					// 20 s after the loss.
					Thread.sleep(RELOGIN_WAIT);
				} catch (InterruptedException ie) {
					// The interrupt from stop() ends the thread.
					return;
				}
				if (_stopped) {
					return;
				}
				try {
					Manager.Out("Client: login attempt " + n);
					Manager.login(Client.this);
				} catch (Exception e) {
					Manager.Out("Client: login attempt " + n + " failed: " + e);
					// Any exception counts as one failed attempt.
					continue;
				}
				// If stop() came during the login, the new session gets no listeners from this
				// client.
				if (_stopped) {
					return;
				}
				// This repeats init() except for the beans, the sound and the storage folder,
				// which are set once per Client.
				_connected = true;
				addListeners();
				Manager.reloadManager();
				RoomManager.refreshRooms();
				// the contact list was cleared when the connection was lost: load it here, then show it
				BuddyListManager.init();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						iIM.updateBuddyList(false);
						iIM.revertPreviousStatus();
					}
				});
				return;
			}
			Manager.Out("Client: giving up logging in again");
		}
	}

	// =========================================================================
	// Windows opened from here only
	// =========================================================================

	/**
	 * Opens the settings of the given user (the current user when null), or brings the open
	 * settings window to the front.
	 */
	public static void showSettings(CollaborationPrincipal user, String tabTitle) {
		// Both are needed: the flag is kept by Settings, and the window reference is kept here.
		if (Settings.isSettingsViewOpen() && _settings != null) {
			_settings.setState(Frame.NORMAL);
			_settings.toFront();
			return;
		}
		PersonalProfile profile = null;
		try {
			// The current user's profile comes from CurrentUserManager; another user's is read
			// from the personal store.
			if (user == null || CurrentUserManager.isCurrentUserID(user.getUID())) {
				profile = CurrentUserManager.getCurrentProfile();
			} else {
				profile = Manager._personalStoreSession.getProfile(user);
			}
		} catch (CollaborationException e) {
			Manager.Out("Client.showSettings(): " + e);
		}
		// A failed lookup also ends here.
		if (profile == null) {
			Settings.displayNonAdminDialog();
			return;
		}
		_settings = new Settings(profile, tabTitle);
		// With no communicator, the window is centered on the screen.
		_settings.setLocationRelativeTo(getCommunicator());
		_settings.setVisible(true);
	}

	public void openDestinationAdmin(JFrame parent, int type) {
		openDestinationAdmin(parent, type, null);
	}

	/**
	 * Opens the room (Manager.ROOM) or news channel (Manager.TOPIC) access window, one of each
	 * at a time.
	 */
	public void openDestinationAdmin(JFrame parent, int type, Conference selected) {
		// Any type other than Manager.TOPIC is checked against the room flag.
		if (type == Manager.TOPIC ? DestinationAdmin.TOPIC_ADMIN_OPEN : DestinationAdmin.ROOM_ADMIN_OPEN) {
			return;
		}
		// Only the current user's server is offered.
		String[] servers = { CurrentUserManager.getCurrentUserServer() };
		DestinationAdmin da;
		if (selected != null) {
			da = new DestinationAdmin(parent, servers, type, selected);
		} else {
			da = new DestinationAdmin(parent, servers, type);
		}
		da.setVisible(true);
	}

	/**
	 * Opens the user search window.
	 */
	public void openUserAdmin() {
		UserSearch us = new UserSearch(getCommunicator(), false, false);
		us.setVisible(true);
	}

	// =========================================================================
	// MessengerAppContext: what the beans see
	// =========================================================================

	public String getUserId() {
		return CurrentUserManager.getCurrentUserID();
	}

	/**
	 * A launch parameter, else a key of the local properties file, else a user setting.
	 */
	public String getProperty(String s) {
		// A launch parameter wins over the properties file, which wins over the user setting.
		String v = Manager.getParameter(s, null);
		if (v == null) {
			v = Manager.NetLertProperties.getProperty(s);
		}
		if (v == null && CurrentUserManager.getCurrentUserProperties() != null) {
			v = CurrentUserManager.getCurrentUserProperties().getProperty(s);
		}
		return v;
	}

	public String getDisplayName(String uid) {
		return UserCache.getDisplayName(uid);
	}

	public void showURL(String url, String target) throws MessengerException {
		Manager.openLink(url, target);
	}

	private static String getPreferenceKey(String panel, String name) {
		// For example, panel "news" and name "font" give MBEAN_PREFIX + "news.font".
		return MBeanManager.MBEAN_PREFIX + panel + "." + name;
	}

	/**
	 * Bean preferences are user settings, kept on the server.
	 */
	public void setUserPreference(String preferencePanel, String preferenceName,
								  String preferenceValue) throws MessengerException {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		if (p == null) {
			throw new MessengerException("no user settings");
		}
		p.put(getPreferenceKey(preferencePanel, preferenceName), preferenceValue);
		// Each preference set saves all properties to the server.
		Manager.saveAllPropertiesToServer(true, true);
	}

	public String getUserPreference(String preferencePanel, String preferenceName,
									String defValue) throws MessengerException {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		if (p == null) {
			// Unlike setUserPreference, a missing set of settings is not an error here: the
			// default is returned.
			return defValue;
		}
		return p.getProperty(getPreferenceKey(preferencePanel, preferenceName), defValue);
	}

	public void addMessageListener(String type, MessengerMessageListener ml) throws MessengerException {
		MBeanManager.addMessageListener(type, ml);
	}

	public void addMessageListener(MessengerMessageListener ml) throws MessengerException {
		MBeanManager.addMessageListener(ml);
	}

	/**
	 * A system alert is a dialog; any other is shown like a received alert (without reply).
	 */
	public void displayAlert(final String title, final String alertText, String isSystemAlert) {
		// Only "true", in any case, makes a system alert; null or any other value shows a local
		// alert.
		if ("true".equalsIgnoreCase(isSystemAlert)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					AlertDialog d = new AlertDialog(getCommunicator(), title, title, alertText, null);
					d.setVisible(true);
				}
			});
		} else {
			showLocalAlert(alertText, title);
		}
	}

	public void displayBotAlert(String userId, String message, String buddyName) {
		// Without a buddy name, the user's display name from the cache is the subject.
		showLocalAlert(message, buddyName != null ? buddyName : getDisplayName(userId));
	}

	private void showLocalAlert(String text, String subject) {
		try {
			// The message is only built here to be shown, never sent. Any failure, including a
			// missing message session, is logged.
			final Message m = Manager._messageSession.createMessage();
			ClientMessageFactory.updateMessage(m, text, "text/html", subject);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Alert.handleAlertMsg(m, Manager.BOT_ALERT);
				}
			});
		} catch (Exception e) {
			Manager.Out("Client: could not show the alert: " + e);
		}
	}
}
