package com.meltatra.im.client.manager;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import com.meltatra.im.client.swing.SwingImageManager;

/**
 * Shows the help page of a topic. With a help codebase the page <codebase>/<topic>.html is opened
 * in the browser; without one the page shipped in the client jar is shown in a help window.
 */
public class HelpManager {

	private static final String HELP_ROOT = "/com/meltatra/im/client/help/";

	private static Component _owner = null;
	private static String _codebase = null;
	private static JFrame _frame = null;
	private static JEditorPane _pane = null;

	public static void init(Component owner, String helpCodebase) {
		_owner = owner;
		_codebase = helpCodebase;
	}

	public static void showHelp(String topicId) {
		// A blank codebase counts as none.
		if (_codebase != null && _codebase.trim().length() > 0) {
			String base = _codebase.trim();
			if (!base.endsWith("/")) {
				base = base + "/";
			}
			Manager.openLink(base + topicId + ".html");
			return;
		}
		// For example, topic "login" is read from /com/meltatra/im/client/help/login.html in the
		// jar.
		URL u = HelpManager.class.getResource(HELP_ROOT + topicId + ".html");
		if (u == null) {
			System.err.println("HelpManager.showHelp(): no help page for " + topicId);
			return;
		}
		try {
			// One help window is made and then reused: a later topic replaces the page in it.
			if (_frame == null) {
				_pane = new JEditorPane();
				_pane.setEditable(false);
				_frame = new JFrame("Help");
				// An instance is made only to pass to getAppIcon.
				_frame.setIconImage(SwingImageManager.getAppIcon(new HelpManager()).getImage());
				_frame.getContentPane().add(new JScrollPane(_pane));
				_frame.setSize(new Dimension(420, 300));
				_frame.setLocationRelativeTo(_owner);
			}
			_pane.setPage(u);
			_frame.setVisible(true);
			_frame.toFront();
		} catch (Exception e) {
			System.err.println("HelpManager.showHelp(): " + e);
		}
	}
}
