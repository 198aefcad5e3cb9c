package com.meltatra.im.client.swing;

import static com.meltatra.im.client.StartJobsTest.edt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.poll.PollUserView;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.ContentStream;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NotificationService;
import com.sun.im.service.ReceiverFileStreamingProfile;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the messaging jobs rest on: how attached files are named, how poll answers are
 * read and counted, and when a shown message is marked received and read. Opens windows (needs
 * a display), no server.
 */
public class MessageRulesTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Manager.createLogger();
		FileStreaming.getInstance();
		Thread.sleep(200); // its first sweep of queued alerts
		Properties p = new Properties();
		iIMPropsUtil.setStoreLocalCacheStatus(p, false);
		CurrentUserManager.setCurrentUserProperties(p);
		Manager.ALLOW_RECEIVE_ALERTS = false;
		UserCache.addToPrimaryCache(user("bob@localhost/home")); // the sender, without a contact list
	}

	/**
	 * A stand-in for what the services hand the client: a method answers from answers (by
	 * name); other calls are noted in calls ("name firstArgument") and their arguments kept in
	 * answers under "name()".
	 */
	static Object fake(Class type, final Map answers, final List calls) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object o, Method m, Object[] a) {
				String n = m.getName();
				if (n.equals("hashCode")) return new Integer(System.identityHashCode(o));
				if (n.equals("equals")) return Boolean.valueOf(o == a[0]);
				if (n.equals("getHeader")) return answers.get(a[0]);
				if (n.equals("setHeader")) return answers.put(a[0], a[1]);
				if (answers.containsKey(n)) return answers.get(n);
				if (a != null) {
					calls.add(n + " " + a[0]);
					answers.put(n + "()", a);
				}
				return null;
			}
		});
	}

	static Message message(String from, String type, String content, Map headers, List calls) {
		Map part = new HashMap();
		part.put("getContent", content);
		part.put("getContentType", type);
		headers.put("getOriginator", from);
		headers.put("getContentType", type);
		headers.put("getMessageId", "m" + calls.size());
		headers.put("getParts", new MessagePart[] { (MessagePart)fake(MessagePart.class, part, calls) });
		headers.put("newPart", ((MessagePart[])headers.get("getParts"))[0]);
		return (Message)fake(Message.class, headers, calls);
	}

	/**
	 * No message has no list (the attachment panel is cleared with one); a file name leading
	 * out of the folder is refused; a message opened to edit or forward lists its files again.
	 */
	@Test
	public void attachmentNaming() throws Exception {
		assertNull(ClientMessageFactory.getAttachmentList(null));
		File dir = Files.createTempDirectory("files").toFile();
		FileStreaming.getInstance().setDefaultFileStorageDir(dir);
		Map p = new HashMap();
		p.put("getName", "../x.txt");
		List got = new ArrayList();
		FileStreaming.getInstance().onContentStream("bob@localhost/home",
			(ReceiverFileStreamingProfile)fake(ReceiverFileStreamingProfile.class, p, got),
			(ContentStream)fake(ContentStream.class, new HashMap(), got));
		assertEquals(Arrays.asList(new String[] { "reject bad-profile" }), got);

		final List calls = new ArrayList();
		final Message m = message("bob@localhost/home", "text/html", "hi", new HashMap(), calls);
		ClientMessageFactory.addAttachments(m, Arrays.asList(new File[] { new File("/cache/a.png"), new File("b.txt") }), 0);
		Map c = new HashMap();
		c.put("getDisplayName", "News");
		c.put("getDestination", "news");
		c.put("getParticipants", new ArrayList());
		final NewsChannel nc = (NewsChannel)fake(NewsChannel.class, c, calls);
		edt(new Runnable() {
			public void run() {
				new AddMsg(m, nc);
			}
		});
		AddMsg w = (AddMsg)MessagingJobsTest.window(AddMsg.class);
		assertEquals(new File(dir, "b.txt"), w.attachList.getModel().getElementAt(1));
		assertEquals(JList.HORIZONTAL_WRAP, w.attachList.getLayoutOrientation()); // the list was told
		w.close();
	}

	static CollaborationPrincipal user(String uid) {
		Map a = new HashMap();
		a.put("getUID", uid);
		a.put("getDisplayName", uid);
		return (CollaborationPrincipal)fake(CollaborationPrincipal.class, a, new ArrayList());
	}

	static List sent(List calls, String method) {
		List l = new ArrayList();
		for (int i = 0; i < calls.size(); i++) {
			String c = (String)calls.get(i);
			if (c.startsWith(method + " ")) l.add(c.substring(method.length() + 1));
		}
		return l;
	}

	/** The answer the poll window sends back, chosen (index, -1 none) or typed (null: no field). */
	static String answer(String[] answers, boolean custom, final int chosen, final String own) throws Exception {
		com.sun.im.service.Poll p = new com.sun.im.service.Poll("7", "Tea?", Arrays.asList(answers), custom, "open", "none");
		List calls = new ArrayList();
		Map ns = new HashMap();
		ns.put("createMessage", message(null, "", "", new HashMap(), calls));
		Manager._messageSession = (NotificationService)fake(NotificationService.class, ns, calls);
		final Message m = message("bob@localhost/home", "application/x-iim-poll", p.toString(), new HashMap(), calls);
		edt(new Runnable() {
			public void run() {
				try {
					PollUserView v = new PollUserView(new Point(0, 0), m);
					JList l = (JList)MessagingJobsTest.get(v, "lstAnswers");
					if (chosen < 0) l.clearSelection(); else l.setSelectedIndex(chosen);
					if (own != null) ((JTextComponent)MessagingJobsTest.get(v, "txtCustom")).setText(own);
					v.actionPerformed(new ActionEvent(MessagingJobsTest.get(v, "btnOk"), 0, ""));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return p.parseAnswer((String)sent(calls, "setContent").get(0));
	}

	/**
	 * A reply with a listed answer counts for it, any other as an own answer, shown as text. The
	 * poll window sends the own text when one may be given, else the chosen answer, else EMPTY;
	 * a poll without answers takes own text.
	 */
	@Test
	public void pollAnswers() throws Exception {
		final com.sun.im.service.Poll p = new com.sun.im.service.Poll("7", "Tea?", Arrays.asList(new String[] { "Yes", "No" }),
			true, "open", "none");
		final Vector users = new Vector(Arrays.asList(new Object[] { user("bob@localhost"), user("carol@localhost") }));
		final Message m = message(null, "application/x-iim-poll", p.toString(), new HashMap(), new ArrayList());
		final MsgStatus[] st = new MsgStatus[1];
		edt(new Runnable() {
			public void run() {
				st[0] = new MsgStatus(new Point(0, 0), m, users, new Vector(Arrays.asList(new String[] { "Yes", "No" })), p);
			}
		});
		st[0].onReply(message("bob@localhost/home", "application/x-iim-poll-reply",
			"<pollresponse id=\"7\">No</pollresponse>", new HashMap(), new ArrayList()));
		st[0].onReply(message("carol@localhost/work", "application/x-iim-poll-reply",
			"<pollresponse id=\"7\">&lt;b&gt;Milk</pollresponse>", new HashMap(), new ArrayList()));
		String sum = st[0].txtSummary.getText();
		assertTrue(sum, sum.matches("Yes: 0\\s+No: 1\\s+Other answers: 1"));
		String carol = (String)st[0].tblStatus.getValueAt(1, 1);
		assertTrue(carol, carol.indexOf("&lt;b&gt;Milk") > 0);

		assertEquals("Milk", answer(new String[] { "Yes", "No" }, true, 1, "Milk"));
		assertEquals("No", answer(new String[] { "Yes", "No" }, true, 1, ""));
		assertEquals("EMPTY", answer(new String[] { "Yes", "No" }, true, -1, ""));
		assertEquals("No", answer(new String[] { "Yes", "No" }, false, 1, null));
		assertEquals("Milk", answer(new String[0], false, -1, "Milk"));
	}

	/** A status window opened again from a status message shows each user's stored status. */
	@Test
	public void statusReloadedFromItsMessage() throws Exception {
		UserCache.addToPrimaryCache(user("carol@localhost"));
		Hashtable h = new Hashtable();
		h.put(MsgStatus.ID_USERS, new String[] { "carol@localhost" });
		h.put(MsgStatus.ID_STATUS, new String[] { "Read" });
		h.put(MsgStatus.ID_STATUS_VALUES, new Integer[] { new Integer(7) });
		final Message m = message("carol@localhost/work", "text/plain", "", new HashMap(), new ArrayList());
		ClientMessageFactory.addHeaders(m, h);
		final MsgStatus[] st = new MsgStatus[1];
		edt(new Runnable() {
			public void run() {
				st[0] = new MsgStatus(new Point(0, 0), m);
			}
		});
		assertEquals("carol@localhost", st[0].tblStatus.getValueAt(0, 0));
		assertEquals("Read", st[0].tblStatus.getValueAt(0, 1));
		st[0].close();
	}

	/**
	 * A shown alert is marked received, and read once though activated and closed; an alert of
	 * a bean (type 9) is not marked, nor a message of the user's own.
	 */
	@Test
	public void unreadMarks() throws Exception {
		final List calls = new ArrayList(), bean = new ArrayList(), own = new ArrayList();
		final Message m = message("bob@localhost/home", "text/plain", "hi", new HashMap(), calls);
		final Message b = message("bob@localhost/home", "text/plain", "hi", new HashMap(), bean);
		edt(new Runnable() {
			public void run() {
				InstantMessageBar bar = new InstantMessageBar(m, 1);
				bar.windowActivated(new WindowEvent(bar, WindowEvent.WINDOW_ACTIVATED));
				bar.dispose();
				new InstantMessageBar(b, 9).dispose();
			}
		});
		assertEquals(Arrays.asList(new String[] { "1", "7" }), sent(calls, "sendStatus"));
		assertTrue(sent(bean, "sendStatus").isEmpty());
		ClientMessageFactory.markMessage(message(null, "text/plain", "hi", new HashMap(), own), 7);
		assertTrue(sent(own, "sendStatus").isEmpty());
	}
}
