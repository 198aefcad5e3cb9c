/*
 * Starts iIMApplet in AppletHost with a code base and a locale but no server parameter. It waits
 * for a showing LoginDialog, then checks that the server property was taken from the code base's
 * host. During the run, user.home points at a temporary folder. The finally block disposes every
 * window, clears Manager._applet and restores user.home.
 */
package com.meltatra.im.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.login.LoginDialog;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The applet host creates iIMApplet and the login dialog opens. Needs a display (xvfb-run); skipped when headless. */
public class AppletHostTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static LoginDialog loginDialog()
	{
		// Scans every window in the JVM for a showing LoginDialog. Returns null while none has
		// appeared.
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i] instanceof LoginDialog && w[i].isShowing())
				return (LoginDialog)w[i];
		return null;
	}

	@Test
	public void loginDialogOpensFromApplet() throws Exception
	{
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		String home = System.getProperty("user.home");
		// Files resolved from user.home fall in the temporary folder, which the rule deletes after
		// the test.
		System.setProperty("user.home", tmp.getRoot().getPath());
		AppletHost host = new AppletHost(new String[] { "codebase=http://127.0.0.1:8080/im/", "locale=en" });
		try
		{
			assertTrue(host.start() instanceof iIMApplet);
			// Polls up to 100 times at 100 ms, about 10 seconds, because the dialog may open after
			// start returns.
			for (int i = 0; i < 100 && loginDialog() == null; i++)
				Thread.sleep(100);
			assertTrue(loginDialog() != null);
			// no server parameter: the server is the code base's host
			assertEquals("127.0.0.1", Manager.NetLertProperties.getProperty("net.nms"));
		}
		finally
		{
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++)
				w[i].dispose();
			Manager._applet = null;
			System.setProperty("user.home", home);
		}
	}
}
