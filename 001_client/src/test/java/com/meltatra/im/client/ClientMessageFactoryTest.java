package com.meltatra.im.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.FileStreaming;
import com.meltatra.im.client.swing.InstantMessageBar;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.StreamingService;
import com.sun.im.service.xmpp.XMPPMessagePart;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages as ClientMessageFactory builds them, read by the receiving client (Client, FileStreaming,
 * the alert bar's AttachmentPanel) over the ejabberd on 127.0.0.1:5222, under a display.
 */
public class ClientMessageFactoryTest {

	@BeforeClass
	public static void needsDisplayAndServer() {
		StartJobsTest.needsDisplayAndServer();
	}

	/**
	 * Each file holds its own name as content, so a received copy can be told from another by its
	 * bytes: "b.txt" holds the bytes of "b.txt".
	 */
	static File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), name.getBytes());
		return f;
	}

	/**
	 * An alert with an inline image and two files, built and sent as AddMsg does: the receiver's
	 * alert bar lists the image and the files in their numbered order, the file whose name was
	 * taken under the name it was stored as; the bar marks the alert received to the sender.
	 */
	@Test
	public void alertWithAttachmentsReachesTheAlertBar() throws Exception {
		String[] u = StartJobsTest.friends();
		// "home" is the receiver's user.home and "out" holds the files the sender attaches, so the
		// two never share a directory.
		File home = Files.createTempDirectory("home").toFile(), out = Files.createTempDirectory("out").toFile();
		new File(home, ".sunmsgr").mkdirs();
		Files.write(new File(home, ".sunmsgr/messenger.properties").toPath(),
			("net.nms=localhost\nnet.user=" + u[1] + "\nnet.password=secret\n").getBytes());
		// This is set before iIM.main, so the client reads this messenger.properties and logs on
		// by itself as u[1].
		System.setProperty("user.home", home.getPath());
		List seen = new ArrayList();
		// s0 is u[0]'s session. Seeing u[1] OPEN means the receiving client is logged in and its
		// FileStreaming is ready.
		CollaborationSession s0 = StartJobsTest.watch(u[0], u[1], seen);
		iIM.main(new String[0]);
		StartJobsTest.waitFor(seen, PresenceService.OPEN);
		File in = FileStreaming.getInstance().getDefaultDir();
		// An existing b.txt makes the incoming b.txt be stored as b(1).txt. The check on
		// b(1).txt's bytes shows it is the sent file and not "old".
		Files.write(new File(in, "b.txt").toPath(), "old".getBytes());

		// the sender's client, as AddMsg builds and sends an alert
		NotificationService ns = Manager._messageSession;
		StreamingService ss = Manager._streamingService;
		// ClientMessageFactory sends through these Manager statics, so s0's services are swapped
		// in to send as u[0]. The receiver's own services are put back once sending is done.
		Manager._messageSession = s0.getNotificationService();
		Manager._streamingService = s0.getStreamingService();
		List images = Arrays.asList(new File[] { file(out, "i.gif") });
		List files = Arrays.asList(new File[] { file(out, "a.txt"), file(out, "b.txt") });
		Message m = Manager._messageSession.createMessage();
		ClientMessageFactory.updateMessage(m, "<b>hi</b>", "text/html", "Lunch");
		ClientMessageFactory.addAttachments(m, images, 0);
		// Files are numbered after the images, starting at images.size() = 1. That gives the order
		// i.gif 0, a.txt 1, b.txt 2 that the bar's list is checked against.
		ClientMessageFactory.addAttachments(m, files, images.size());
		m.addRecipient(u[1] + "@localhost");
		final List receipts = new ArrayList();
		ClientMessageFactory.sendAlertPollMsg(m, new MessageStatusListener() {
			public void onReply(Message reply) {}
			public boolean onReceipt(String destination, int status) {
				receipts.add(destination + " " + status);
				return true;
			}
		});
		String[] rcpt = { u[1] + "@localhost" };
		ClientMessageFactory.sendAttachments(rcpt, files, false);
		ClientMessageFactory.sendAttachments(rcpt, images, false);
		Manager._messageSession = ns;
		Manager._streamingService = ss;

		// This waits until the listener has noted the recipient with status 1.
		StartJobsTest.waitFor(receipts, u[1] + "@localhost 1");
		InstantMessageBar bar = null;
		// Polls every 100 ms, for at most 5 s, for a showing InstantMessageBar.
		for (int n = 0; n < 50 && bar == null; n++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (w[i] instanceof InstantMessageBar && w[i].isShowing()) bar = (InstantMessageBar)w[i];
			}
		}
		ListModel l = ((JList)StartJobsTest.find(bar.getContentPane(), JList.class)).getModel();
		assertEquals(3, l.getSize());
		assertEquals(new File(in, "i.gif"), l.getElementAt(0));
		assertEquals(new File(in, "a.txt"), l.getElementAt(1));
		assertEquals(new File(in, "b(1).txt"), l.getElementAt(2));
		assertEquals("b.txt", new String(Files.readAllBytes(new File(in, "b(1).txt").toPath())));
		s0.logout();
	}

	/**
	 * Editing a message replaces its body in part 0 and keeps one part; a later part leaves the
	 * content type; header arrays are joined with commas; plain text reads back as HTML.
	 */
	@Test
	public void partsHeadersAndPlainText() throws Exception {
		String[] u = StartJobsTest.friends();
		CollaborationSession s = StartJobsTest.watch(u[0], u[1], new ArrayList());
		Message m = s.getNotificationService().createMessage();
		ClientMessageFactory.updateMessage(m, "a", "text/plain", null);
		ClientMessageFactory.updateMessage(m, "<p>b</p>", "text/html", "S");
		// The second updateMessage replaced part 0 rather than adding one, so this makes two
		// parts. The content type stays text/html from the body.
		ClientMessageFactory.addPart(m, "text/plain", "c");
		assertEquals(2, m.getParts().length);
		assertEquals("<p>b</p>", m.getParts()[0].getContent());
		assertEquals("text/html", m.getContentType());
		assertEquals("S", ClientMessageFactory.getSubject(m));
		Hashtable h = new Hashtable();
		h.put("answers", new String[] { "yes", "no" });
		ClientMessageFactory.addHeaders(m, h);
		assertEquals("yes,no", m.getHeader("answers"));
		XMPPMessagePart p = new XMPPMessagePart();
		p.setContent("x < y & \"z\"\r\nend", "text/plain");
		// <, & and " become entities and CRLF becomes <br>.
		assertEquals("x &lt; y &amp; &quot;z&quot;<br>end", ClientMessageFactory.getHTMLContent(p));
		s.logout();
	}
}
