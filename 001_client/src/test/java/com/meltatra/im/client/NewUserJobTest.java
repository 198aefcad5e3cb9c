/*
 * Drives new-user registration as a user would. It starts iIM with register=true in an empty home
 * directory, clicks the login dialog's new-user button and polls the open windows for the
 * registration form. It then fills and submits the form on the Swing thread, checks the
 * confirmation text and waits for the dialog to take the new name. Last, it logs in with that
 * name.
 */
package com.meltatra.im.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.swing.login.GenaricRegPanel;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New-user registration from the login dialog (register=true) as a user does it, against
 * ejabberd on 127.0.0.1:5222, under a display (xvfb-run). Skipped without a display or the server.
 */
public class NewUserJobTest {

	@BeforeClass
	public static void needsDisplayAndServer() {
		StartJobsTest.needsDisplayAndServer();
	}

	/**
	 * Walks the container tree depth-first. Password fields get "pw" and every other text field
	 * gets the user name; JPasswordField is itself a JTextField, so it is told apart inside that
	 * branch. A text field is not searched further.
	 */
	static void fill(Container c, String user) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JTextField) ((JTextField)cs[i]).setText(cs[i] instanceof JPasswordField ? "pw" : user);
			else if (cs[i] instanceof Container) fill((Container)cs[i], user);
		}
	}

	@Test
	public void newUserRegistersThenLogsIn() throws Exception {
		// nanoTime in base 36 gives a name unique to this run, so it cannot clash with users
		// registered on the server by earlier runs.
		final String user = "nu" + Long.toString(System.nanoTime(), 36);
		// createTempFile reserves a unique name, and delete then mkdir turn it into an empty
		// directory used as user.home, so no saved settings are read.
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdir();
		System.setProperty("user.home", home.getPath());
		iIM.main(new String[] { "server=localhost", "register=true" });
		final AbstractButton newUser = StartJobsTest.findButton(iIM._login.getContentPane(),
			StartJobsTest.loginBundle.getString("LoginDialog_newuser"));
		// invokeLater returns at once, so this thread can go on to poll for the registration
		// window while the click is handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				newUser.doClick();
			}
		});
		GenaricRegPanel form = null;
		// Polls about 10 seconds, 100 times at 100 ms; if no form shows, form stays null and the
		// next step fails.
		for (int n = 0; n < 100 && form == null; n++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (w[i] instanceof GenaricRegPanel && w[i].isShowing()) form = (GenaricRegPanel)w[i];
			}
		}
		final GenaricRegPanel f = form;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				fill(f.getContentPane(), user);
				f.getRootPane().getDefaultButton().doClick();
			}
		});
		// The expected text is the bundle message with __MACRO__ replaced by the user name, then
		// __MACRO1__ by the server name.
		String msg = StringUtility.substitute(StartJobsTest.loginBundle.getString("new_user_registered"), "__MACRO__", user);
		assertEquals(StringUtility.substitute(msg, "__MACRO1__", "localhost"), StartJobsTest.optionPaneMessage());
		for (int i = 0; i < 50 && !user.equals(iIM._login.getUID()); i++) Thread.sleep(100);
		assertEquals(user, iIM._login.getUID());

		((JPasswordField)StartJobsTest.find(iIM._login.getContentPane(), JPasswordField.class)).setText("pw");
		iIM._login.ok();
		for (int i = 0; i < 100 && (iIM.getBuddyList() == null || iIM.getBuddyList().getCommunicator() == null
				|| !iIM.getBuddyList().getCommunicator().isShowing()); i++) {
			Thread.sleep(100);
		}
		assertTrue(iIM.getBuddyList().getCommunicator().isShowing());
	}
}
