/*
 * The factory gives chat and conference windows a toggle listener, and gives the settings dialog
 * one shared preferences panel. Each toggle reads the current user's properties to pick its
 * starting state. It passes every state change to its own window's server-archive setting. The
 * panel works only on the Properties it is handed: loadPreferences fills five check boxes from the
 * enabled flag and an option bit mask, and savePreferences writes them back one by one. Both inner
 * classes read their text from the static bundle.
 */
package com.meltatra.im.client.swing.archive;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.ImageDirectory;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerException;
import com.sun.im.desktop.MessengerItemListener;
import com.sun.im.desktop.MessengerPreferencesPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

/**
 * Server archive control, added by login when the server archives messages and the user may
 * control it: a toggle in chat and room windows turns archiving of that conversation on and off,
 * and a settings tab holds the user's archive options (iIMPropsUtil archive.options).
 */
public class ArchiveBean extends MessengerBeanFactory {

	static SafeResourceBundle archiveBundle = new SafeResourceBundle("com.meltatra.im.client.swing.archive.archive");

	private ArchivePanel _panel = null;

	public ArchiveBean() {
	}

	public void init() {
	}

	public int getLocations() {
		// Bitwise OR of the two location flags, so the toggle appears in both one-to-one chat and
		// conference windows.
		return MBEAN_LOCATION_CHAT | MBEAN_LOCATION_CONFERENCE;
	}

	public MessengerEventListener getEventListener(MessengerContainer container) {
		// A new toggle per window, bound to that window's container, so pressing it changes only
		// that conversation.
		return new ArchiveToggle(container);
	}

	public void removeEventListener(MessengerEventListener listener) {
	}

	public MessengerPreferencesPanel getPreferencesPanel() {
		// Created on first call and then kept, so every later call returns the same panel with the
		// same check boxes.
		if (_panel == null) {
			_panel = new ArchivePanel();
		}
		return _panel;
	}

	/**
	 * The toggle starts as the user's archive setting and tells its window when pressed.
	 */
	class ArchiveToggle extends MessengerItemListener {
		private MessengerContainer _container;

		ArchiveToggle(MessengerContainer container) {
			_container = container;
		}

		public boolean isSelected() {
			Properties p = CurrentUserManager.getCurrentUserProperties();
			// With no user properties yet the toggle starts pressed; otherwise it follows the
			// archive-enabled setting.
			return p == null || iIMPropsUtil.isArchiveEnabled(p);
		}

		public void itemStateChanged(ItemEvent e) {
			// SELECTED turns server archiving on for this window; any other state change turns it
			// off.
			_container.setServerArchive(e.getStateChange() == ItemEvent.SELECTED);
		}

		public ImageIcon getIcon() {
			return SwingImageManager.getIcon(ImageDirectory.ID_iconArchive, this);
		}

		public String getToolTipText() {
			return archiveBundle.getString("archive_toggle_toolTipText");
		}
	}

	/**
	 * Archive on/off and what is archived: rooms, alerts, polls, news.
	 */
	class ArchivePanel extends MessengerPreferencesPanel {
		private JCheckBox chkEnabled = SwingUtils.checkBoxItem(archiveBundle, null,
			"chkEnabled_text", "chkEnabled_text_M", null);
		private JCheckBox[] chkOptions = new JCheckBox[4];
		/**
		 * Parallel to keys and chkOptions: index i pairs a bit flag with its bundle key prefix and
		 * its check box, so the three arrays must keep the same length and order.
		 */
		private final int[] options = { iIMPropsUtil.ID_ARCHIVE_CONFERENCES_ENABLED,
			iIMPropsUtil.ID_ARCHIVE_ALERTS_ENABLED, iIMPropsUtil.ID_ARCHIVE_POLLS_ENABLED,
			iIMPropsUtil.ID_ARCHIVE_NEWS_ENABLED };
		private final String[] keys = { "chkConferences", "chkAlerts", "chkPolls", "chkNews" };

		ArchivePanel() {
			setLayout(new GridBagLayout());
			add(chkEnabled, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
			for (int i = 0; i < chkOptions.length; i++) {
				chkOptions[i] = SwingUtils.checkBoxItem(archiveBundle, null, keys[i] + "_text",
					keys[i] + "_text_M", null);
				// Only the last option row gets vertical weight 1.0, which takes the spare height
				// and keeps all rows packed at the top; the options are indented 30 pixels under
				// the main box.
				add(chkOptions[i], new GridBagConstraints(0, i + 1, 1, 1, 1.0,
					i == chkOptions.length - 1 ? 1.0 : 0.0, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, new Insets(5, 30, 0, 12), 0, 0));
			}
		}

		public String getTitle() {
			return archiveBundle.getString("Archive");
		}

		public void loadPreferences(Properties p) throws MessengerException {
			chkEnabled.setSelected(iIMPropsUtil.isArchiveEnabled(p));
			int all = iIMPropsUtil.getArchiveOptions(p);
			for (int i = 0; i < chkOptions.length; i++) {
				// A box is ticked when its flag bit is set in the mask; for example, a mask
				// holding only the alerts and news bits ticks just the second and fourth boxes.
				chkOptions[i].setSelected((all & options[i]) != 0);
			}
		}

		public void savePreferences(Properties p) throws MessengerException {
			// The enabled flag and each option are saved separately, so the options keep their
			// values even while archiving is off.
			iIMPropsUtil.setArchiveEnabled(p, chkEnabled.isSelected());
			for (int i = 0; i < chkOptions.length; i++) {
				iIMPropsUtil.setArchiveOptionEnabled(p, options[i], chkOptions[i].isSelected());
			}
		}
	}
}
