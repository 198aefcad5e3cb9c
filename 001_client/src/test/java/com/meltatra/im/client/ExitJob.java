package com.meltatra.im.client;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.swing.communicator.Communicator;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * For StartJobsTest: starts the messenger (auto logon from the saved properties), waits for the
 * contact list and chooses File, Exit, without the confirmation (the -autoclose behaviour).
 * Exits 3 when the contact list never shows.
 */
public class ExitJob {

	public static void main(String[] args) throws Exception {
		// Set before main, so File, Exit skips the confirmation.
		ApplicationManager.AUTO_CLOSE = true;
		iIM.main(args);
		Communicator c = null;
		// Polls every 100 ms, for at most 30 s, for a showing contact list.
		for (int i = 0; i < 300 && c == null; i++) {
			Thread.sleep(100);
			if (iIM.getBuddyList() != null && iIM.getBuddyList().getCommunicator() != null
					&& iIM.getBuddyList().getCommunicator().isShowing()) {
				c = iIM.getBuddyList().getCommunicator();
			}
		}
		if (c == null) {
			System.exit(3);
		}
		Thread.sleep(1000);
		JMenuBar bar = c.getJMenuBar();
		JMenu file = bar.getMenu(0);
		// Exit is taken to be the last item of the first menu.
		final JMenuItem exit = file.getItem(file.getItemCount() - 1);
		// The click runs on the Swing thread. The process is expected to end through Exit with
		// status 0, which StartJobsTest checks.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				exit.doClick();
			}
		});
	}
}
