package com.meltatra.im.client.manager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.sun.im.service.util.HtmlUtility;

/**
 * The emoticons of the bundle com.sun.im.desktop.emoticons.emoticons. Entry n, numbered from 1
 * up to the first missing one, reads "emoticon.n=<image> <shortcut> [<shortcut> ...]" with an
 * optional "emoticon.n.tooltip". The image is looked up under ImageDirectory.ID_iconEmo, then
 * under ID_iconEmo_Default; an entry without an image is skipped.
 */
public class EmoticonsManager {

	private static final String BUNDLE = "com.sun.im.desktop.emoticons.emoticons";

	/**
	 * Null until the first load. load() tests it to decide whether to read the bundle.
	 */
	private static String[] _uniqueShortcuts = null;	// the first shortcut of each emoticon
	private static String[] _shortcuts = null;		// every shortcut, longest HTML form first
	private static HashMap _urls = new HashMap();		// shortcut -> image URL
	private static HashMap _toolTips = new HashMap();	// shortcut -> tooltip
	private static HashMap _icons = new HashMap();		// shortcut -> ImageIcon, made on first use

	public static synchronized void reload() {
		ArrayList unique = new ArrayList();
		HashMap urls = new HashMap();
		HashMap toolTips = new HashMap();
		ResourceBundle b = null;
		try {
			b = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException e) {
			System.err.println("Missing resource bundle " + BUNDLE + "  " + e);
		}
		// Numbering stops at the first missing key: without emoticon.3, emoticon.4 and later are
		// never read. Entries skipped by continue do not stop it.
		for (int n = 1; b != null; n++) {
			String def;
			try {
				def = b.getString("emoticon." + n);
			} catch (MissingResourceException e) {
				break;
			}
			StringTokenizer st = new StringTokenizer(def);
			// An entry needs an image name and at least one shortcut.
			if (st.countTokens() < 2) {
				continue;
			}
			String image = st.nextToken();
			URL u = EmoticonsManager.class.getResource(ImageDirectory.ID_iconEmo + image);
			if (u == null) {
				u = EmoticonsManager.class.getResource(ImageDirectory.ID_iconEmo_Default + image);
			}
			if (u == null) {
				System.err.println("EmoticonsManager.reload(): image not found: " + image);
				continue;
			}
			String tip = null;
			try {
				tip = b.getString("emoticon." + n + ".tooltip");
			} catch (MissingResourceException e) {
			}
			boolean first = true;
			while (st.hasMoreTokens()) {
				String s = st.nextToken();
				if (first) {
					unique.add(s);
					first = false;
				}
				// A shortcut repeated by a later entry takes that entry's image and tooltip.
				urls.put(s, u);
				// Without a tooltip key, the shortcut itself is the tooltip.
				toolTips.put(s, (tip == null) ? s : tip);
			}
		}
		ArrayList all = new ArrayList(urls.keySet());
		// Longer shortcuts go first, so ":-)" is replaced before ":)" could match inside it.
		Collections.sort(all, new Comparator() {
			public int compare(Object o1, Object o2) {
				// Lengths are compared in HTML form, because that is what substituteHTMLEmoticons
				// searches: ">:)" counts as "&gt;:)", 6 characters. Shortcuts of equal length keep
				// no fixed order.
				return toHTML((String) o2).length() - toHTML((String) o1).length();
			}
		});
		_uniqueShortcuts = (String[]) unique.toArray(new String[unique.size()]);
		_shortcuts = (String[]) all.toArray(new String[all.size()]);
		_urls = urls;
		_toolTips = toolTips;
		// The icon cache is emptied, so icons made from the old URLs are not served again.
		_icons = new HashMap();
	}

	/**
	 * This method is not synchronized itself. Every caller in this class holds the class lock.
	 */
	private static void load() {
		if (_uniqueShortcuts == null) {
			reload();
		}
	}

	public static synchronized int getEmoticonsCount() {
		load();
		return _uniqueShortcuts.length;
	}

	public static synchronized String[] getUniqueShortcuts() {
		load();
		// The clone keeps callers from changing the stored array.
		return _uniqueShortcuts.clone();
	}

	/**
	 * Null for a string that is no shortcut.
	 */
	public static synchronized Icon getIconForShortcut(String shortcut) {
		load();
		URL u = (URL) _urls.get(shortcut);
		if (u == null) {
			return null;
		}
		ImageIcon icon = (ImageIcon) _icons.get(shortcut);
		if (icon == null) {
			// The shortcut becomes the icon's description.
			icon = new ImageIcon(u, shortcut);
			_icons.put(shortcut, icon);
		}
		return icon;
	}

	public static synchronized String getToolTipForShortcut(String shortcut) {
		load();
		return (String) _toolTips.get(shortcut);
	}

	/**
	 * Replaces each shortcut in the text of the HTML, never inside its tags, by an image tag. The
	 * shortcut is matched in its HTML form, so "&gt;" in the text matches a ">" in a shortcut.
	 */
	public static synchronized String substituteHTMLEmoticons(String html) {
		load();
		if (html == null) {
			return null;
		}
		for (int i = 0; i < _shortcuts.length; i++) {
			String s = toHTML(_shortcuts[i]);
			// indexOf is a quick test before the costlier substitute.
			if (html.indexOf(s) >= 0) {
				html = HtmlUtility.substitute(html, s,
						HtmlUtility.createImageTag(((URL) _urls.get(_shortcuts[i])).toString(), s));
			}
		}
		return html;
	}

	/**
	 * The text is escaped one character at a time, so "&" is never escaped twice. For example,
	 * "<3" becomes "&lt;3". Single quotes are left as they are.
	 */
	private static String toHTML(String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				buf.append("&amp;");
			} else if (c == '<') {
				buf.append("&lt;");
			} else if (c == '>') {
				buf.append("&gt;");
			} else if (c == '"') {
				buf.append("&quot;");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
