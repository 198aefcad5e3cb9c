/*
 * Feeds Client hand-made messages, an invitation, presence and a connection error, and checks
 * where each one ends up, with no server. Messages are dynamic proxies that answer a fixed set of
 * methods and return null for the rest. setUp turns off receiving alerts and polls and the local
 * cache, so nothing is drawn. The tests share Manager's static state; the reconnect test replaces
 * the session factory through reflection.
 */
package com.meltatra.im.client.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.ReadOnlyMessage;
import com.sun.im.service.RegistrationListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What Client does with what the services hand it (no views are open: alerts and polls are
 * turned off for the user, so nothing is drawn).
 */
public class ClientTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Manager.createLogger();
		// made at login, as Client.init does; its first sweep of queued alerts runs at once
		FileStreaming.getInstance();
		// The pause gives that first sweep time to run before any message arrives.
		Thread.sleep(200);
		Properties p = new Properties();
		iIMPropsUtil.setStoreLocalCacheStatus(p, false);
		CurrentUserManager.setCurrentUserProperties(p);
		Manager.ALLOW_RECEIVE_ALERTS = false;
		Manager.ALLOW_RECEIVE_POLLS = false;
	}

	/** A message of the given type; headers name its attachments. */
	static Message message(final String id, final String type, final Map headers) {
		// Implementing InviteMessage lets one proxy serve both onMessage and onInvite.
		return (Message)Proxy.newProxyInstance(Message.class.getClassLoader(), new Class[] { InviteMessage.class },
			new InvocationHandler() {
				public Object invoke(Object o, Method m, Object[] a) {
					String n = m.getName();
					if (n.equals("getContentType")) return type;
					if (n.equals("getMessageId")) return id;
					if (n.equals("getOriginator")) return "bob@localhost/home";
					if (n.equals("getHeader")) return headers.get(a[0]);
					if (n.equals("getParts")) return new MessagePart[0];
					// The rsvp answer is recorded in the headers map so the test can read it; the
					// call then returns null.
					if (n.equals("rsvp")) headers.put("rsvp", a[0]);
					// hashCode and equals work on identity, so the proxy can be kept in
					// collections.
					if (n.equals("hashCode")) return new Integer(System.identityHashCode(o));
					if (n.equals("equals")) return Boolean.valueOf(o == a[0]);
					return null;
				}
			});
	}

	@Test
	public void eachContentTypeGoesToItsHandler() {
		final List beans = new ArrayList();
		MBeanManager.addMessageListener(new MessengerMessageListener() {
			public void onMessage(ReadOnlyMessage m) {
				beans.add(m.getMessageId());
			}
		});
		Map withFile = new HashMap();
		// The header ATTACHMENT_KEY plus index 0 names the message's first attachment.
		withFile.put(Manager.ATTACHMENT_KEY + "0", "plan.txt");
		Client c = new Client(null);
		c.onMessage(message("poll", "application/x-iim-poll", new HashMap()));
		c.onMessage(message("reply", "application/x-iim-poll-reply", new HashMap()));
		c.onMessage(message("moderated", "application/x-iim-moderated", new HashMap()));
		c.onMessage(message("alert", "text/html", new HashMap()));
		c.onMessage(message("url", "application/x-iim-url", new HashMap()));
		c.onMessage(message("attached", "text/html", withFile));
		c.onMessage(message("board", "application/x-whiteboard", new HashMap()));

		// only the unknown type reaches the beans
		assertEquals(Arrays.asList(new String[] { "board" }), beans);
		// alerts are kept in the alerts topic at once; one with a file waits for the file
		Message[] kept = TopicManager.getTopicMessages(TopicManager.ID_ALERT_ID);
		List ids = new ArrayList();
		for (int i = 0; i < kept.length; i++) ids.add(kept[i].getMessageId());
		// The later message comes first in the list, and the one with a file is not yet present.
		assertEquals(Arrays.asList(new String[] { "url", "alert" }), ids);
	}

	@Test
	public void inviteWithoutChatIsDeclinedAndPresenceIsStored() throws Exception {
		Map h = new HashMap();
		// The invitation is answered with rsvp(false), which the map records.
		new Client(null).onInvite(null, (InviteMessage)message("inv", "text/plain", h));
		assertEquals(Boolean.FALSE, h.get("rsvp"));

		PresenceTuple t = new PresenceTuple("carol@localhost/work");
		t.setStatus("AWAY");
		Presence p = new Presence("carol@localhost");
		p.addTuple(t);
		// The presence is sent as XML, as a server would send it, and stored under the bare id.
		new Client(null).onPresenceInfo(PresenceHelper.toXML(p));
		assertNotNull(UserStatusManager.getUserInfoObject("carol@localhost"));
		assertEquals("AWAY", UserStatusManager.getUserInfoObject("carol@localhost").curStatus);
	}

	/** A server that is down. */
	public static class DownProvider implements CollaborationSessionProvider {
		/**
		 * Counts openSession calls. It is static and never reset, so it holds for one run of the
		 * JVM.
		 */
		static int attempts = 0;
		public CollaborationSession openSession(String server, String user, String password,
												CollaborationSessionListener l) throws CollaborationException {
			attempts++;
			throw new CollaborationException("connection refused");
		}
		public void register(String server, RegistrationListener l) {
		}
		public void close() {
		}
	}

	@Test
	public void lostConnectionIsTriedRelogginAttemptsTimes() throws Exception {
		// The private static factory is swapped through reflection so reconnects go to
		// DownProvider. The factory takes the provider's class name, so DownProvider is a public
		// static class.
		Field f = Manager.class.getDeclaredField("_CollabFactory");
		f.setAccessible(true);
		f.set(null, new CollaborationSessionFactory(DownProvider.class.getName()));
		Manager.NetLertProperties.put(Manager.USER, "alice");
		Manager.NetLertProperties.put(Manager.NMS, "127.0.0.1");
		Manager.NetLertProperties.put(Manager.PASS, "secret");
		// Every method of this session returns null, so Client has a session to drop without
		// contacting a server.
		Manager._session = (CollaborationSession)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { CollaborationSession.class }, new InvocationHandler() {
				public Object invoke(Object o, Method m, Object[] a) {
					return null;
				}
			});
		// Three attempts, and RELOGIN_WAIT of 1 keeps the pauses between them short.
		Client.RELOGIN_ATTEMPTS = 3;
		Client.RELOGIN_WAIT = 1;
		try {
			new Client(null).onError(new CollaborationException("stream closed"));
			assertFalse(Client.isConnected());
			// Waits up to 2 seconds for three attempts, then 200 ms more so a fourth attempt would
			// be counted.
			for (int i = 0; i < 100 && DownProvider.attempts < 3; i++) Thread.sleep(20);
			Thread.sleep(200);
			assertEquals(3, DownProvider.attempts);
			assertFalse(Client.isConnected());
		} finally {
			// Clearing the session keeps the proxy from reaching later tests.
			Manager._session = null;
		}
	}
}
