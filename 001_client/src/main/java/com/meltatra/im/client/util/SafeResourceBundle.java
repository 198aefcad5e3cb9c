/*
 * Looks up localized strings from a primary bundle with an optional fallback bundle, and never
 * throws on a missing bundle or key. A bundle that fails to load is reported to standard error and
 * its field stays null. getString then tries the primary bundle, then the fallback, and returns an
 * empty string if neither has the key.
 */
package com.meltatra.im.client.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class SafeResourceBundle {
	ResourceBundle b = null;

	ResourceBundle b_default = null;
	
	public static final String MACRO= "__MACRO__";
	public static final String MACRO1= "__MACRO1__";
	public static final String MACRO2= "__MACRO2__";
	public static final String MACRO3= "__MACRO3__";
	public static final String MACRO4= "__MACRO4__";

	public SafeResourceBundle(String name) {
		try {
			b = ResourceBundle.getBundle(name);
			if (b == null) {
				System.err.println("Missing resource bundle " + name);
			}
		} catch (java.util.MissingResourceException e) {
			System.err.println("Missing resource bundle " + name + "  " + e);
		}
	}

	/**
	 * Each bundle loads on its own, so if one fails the other is still used.
	 */
	public SafeResourceBundle(String name, String nameDefaults) {
		try {
			b = ResourceBundle.getBundle(name);
			if (b == null) {
				System.err.println("Missing resource bundle " + name);
			}
		} catch (java.util.MissingResourceException e) {
			System.err.println("Missing resource bundle " + name + "  " + e);
		}

		try {
			b_default = ResourceBundle.getBundle(nameDefaults);
			if (b_default == null) {
				System.err.println("Missing resource bundle " + nameDefaults);
			}
		} catch (java.util.MissingResourceException e) {
			System.err.println("Missing resource bundle " + nameDefaults + "  " + e);
		}
	}

	public String getString(String name) {
		if (b != null) {
			try {
				String val = b.getString(name);
				// An empty primary value counts as missing only when a fallback exists: "" in the
				// primary and "Hi" in the fallback gives "Hi".
				if (b_default == null || (val != null && val.length() > 0)) {
					return val;
				}
			} catch (java.util.MissingResourceException e) {
			}
		}

		if (b_default != null) {
			try {
				return b_default.getString(name);
			} catch (java.util.MissingResourceException e) {
			}
		}
		System.err.println("[SafeResourceBundle] Missing resource key: " + name);
		return "";
	}

}
