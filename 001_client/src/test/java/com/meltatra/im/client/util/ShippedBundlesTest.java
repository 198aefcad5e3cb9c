/*
 * Reads every .java file under src/main/java as plain text to work out which SafeResourceBundle
 * each variable refers to and which literal keys are read through it. It then loads each of those
 * bundles with ResourceBundle and collects keys that are absent, or empty when they end in _M or
 * _A. A map from Class.field to bundle name is filled first, then the keys are checked against it.
 * A second test checks the priority list Manager builds from the login bundle.
 */
package com.meltatra.im.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.meltatra.im.client.manager.Manager;

public class ShippedBundlesTest {

	/**
	 * For example, dialogs = new SafeResourceBundle("com/x/" + "dialogs") stores com.x.dialogs
	 * under Cls.dialogs; both literals are joined and slashes become dots.
	 */
	private static final Pattern BUNDLE = Pattern.compile("(\\w+)\\s*=\\s*new\\s+[\\w.]*SafeResourceBundle\\s*\\(\\s*\"([^\"]+)\"(?:\\s*\\+\\s*\"([^\"]+)\")?");
	/**
	 * Matches name = Other.field; and gives name the same bundle when Other.field is already
	 * known.
	 */
	private static final Pattern ALIAS = Pattern.compile("(\\w+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*;");
	private static final Pattern GET = Pattern.compile("([\\w.]+)\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]+)\"\\s*\\)");
	/**
	 * Captures a SwingUtils call's argument list. The first argument that resolves to a bundle
	 * names it, and each quoted argument after it is checked as a key.
	 */
	private static final Pattern SWING = Pattern.compile("SwingUtils\\s*\\.\\s*\\w+\\s*\\(([^;]*)\\)\\s*;");

	/**
	 * Every literal key the sources read through a SafeResourceBundle variable, directly or through
	 * SwingUtils, is in the bundle (or the brand default); mnemonics and accelerators are not empty.
	 */
	@Test
	public void everyKeyTheCodeReadsIsShipped() throws Exception {
		List files = new ArrayList();
		collect(new File("src/main/java"), files);
		Map global = new HashMap();	// Class.field -> bundle
		Map texts = new HashMap();
		// Two passes let an alias to a field of a file listed later resolve on the second pass.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < files.size(); i++) {
				File f = (File) files.get(i);
				String cls = f.getName().replace(".java", "");
				// Comments are removed so keys in commented-out code are not checked. ISO-8859-1
				// maps every byte to a char, so decoding cannot fail.
				String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1)
						.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
				texts.put(f, s);
				Matcher m = BUNDLE.matcher(s);
				while (m.find()) {
					global.put(cls + "." + m.group(1), (m.group(2) + (m.group(3) == null ? "" : m.group(3))).replace('/', '.'));
				}
				m = ALIAS.matcher(s);
				while (m.find()) {
					Object b = global.get(m.group(2) + "." + m.group(3));
					if (b != null) global.put(cls + "." + m.group(1), b);
				}
			}
		}
		List missing = new ArrayList();
		int checked = 0;
		for (int i = 0; i < files.size(); i++) {
			File f = (File) files.get(i);
			String cls = f.getName().replace(".java", "");
			String s = (String) texts.get(f);
			Matcher m = GET.matcher(s);
			while (m.find()) {
				checked += check(bundle(global, cls, m.group(1)), m.group(2), missing);
			}
			m = SWING.matcher(s);
			while (m.find()) {
				String[] args = m.group(1).split(",");
				String b = null;
				for (int k = 0; k < args.length; k++) {
					String a = args[k].trim();
					if (b == null) b = bundle(global, cls, a);
					else if (a.startsWith("\"")) checked += check(b, a.substring(1, a.length() - 1), missing);
				}
			}
		}
		assertTrue(missing.toString(), missing.isEmpty());
		// If the patterns matched nothing, missing would stay empty and the first assertion would
		// pass; this count catches that.
		assertTrue(checked > 1000);
	}

	/**
	 * The login dialog's priority list is read from numbered keys up to the first empty one.
	 */
	@Test
	public void priorityListComesFromTheLoginBundle() {
		assertEquals(3, Manager.getPriorityList().size());
		assertEquals("Normal", Manager.getDefaultPriorityString());
		assertEquals(10, Manager.getPriorityValue(0));
		assertEquals("Low", Manager.getPriorityString(0));
	}

	private static String bundle(Map global, String cls, String var) {
		String name = var.substring(var.lastIndexOf('.') + 1);
		// A bare name gets the file's class prefix, and a dotted one keeps its last two segments.
		// For example, this.dialogs misses and falls back to Cls.dialogs.
		String qualified = var.indexOf('.') < 0 ? cls + "." + var : var.substring(var.lastIndexOf('.', var.lastIndexOf('.') - 1) + 1);
		Object b = global.get(qualified);
		return (String) (b != null ? b : global.get(cls + "." + name));
	}

	private static int check(String bundle, String key, List missing) {
		// Receivers that are not known bundle variables are not counted.
		if (bundle == null) return 0;
		ResourceBundle b = ResourceBundle.getBundle(bundle);
		String v = b.containsKey(key) ? b.getString(key) : null;
		if (v == null && bundle.equals("com.sun.im.desktop.brand.brand")) {
			ResourceBundle d = ResourceBundle.getBundle("com.sun.im.desktop.default.brand.brand");
			v = d.containsKey(key) ? d.getString(key) : null;
		}
		if (v == null || ((key.endsWith("_M") || key.endsWith("_A")) && v.length() == 0)) missing.add(bundle + ":" + key);
		return 1;
	}

	private static void collect(File dir, List files) {
		// listFiles returns null if src/main/java is absent from the working directory, and the
		// loop then throws.
		File[] l = dir.listFiles();
		for (int i = 0; i < l.length; i++) {
			if (l[i].isDirectory()) collect(l[i], files);
			else if (l[i].getName().endsWith(".java")) files.add(l[i]);
		}
	}
}
