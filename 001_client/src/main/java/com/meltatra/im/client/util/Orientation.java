/*
 * Keeps one orientation shared by the whole program, taken at first from the default locale, and
 * pushes it onto component trees. forceOrientation and inverseOrientation only change the stored
 * value. Existing components change only when apply or applyLater is then called on them.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

public class Orientation {
	private static ComponentOrientation _orientation = ComponentOrientation.getOrientation(Locale.getDefault());
	private static boolean _debug = false;

	/**
	 * Forces the orientation for all GUI components.
	 */
	public static void forceOrientation(ComponentOrientation o) {
		// A null orientation is ignored and the current one is kept.
		if (o == null) {
			return;
		}
		_orientation = o;
	}

	public static boolean isLeftToRight() {
		return _orientation.isLeftToRight();
	}

	/**
	 * Queues apply on the Swing event thread, for callers that are not on it.
	 */
	public static void applyLater(final Component c) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				apply(c);
			}
		});
	}

	/**
	 * WARNING: expensive operation.
	 * 
	 * @param c
	 *            Applies the right orientation on the entire container tree
	 *            (recurvisely).
	 */
	public static void apply(Component c) {
		// Only the root is checked here; if the root already matches, its children are skipped
		// even if they differ.
		if (c.getComponentOrientation() != _orientation) {
			apply(c, _orientation);
		}
	}

	/**
	 * WARNING: expensive operation.
	 * 
	 * @param c
	 *            Applies the right orientation on the entire container tree
	 *            (recurvisely).
	 */
	public static void apply(Component c, ComponentOrientation o) {
		out("Orientation.apply(): class: " + c.getClass().getName());

		c.setComponentOrientation(o);
		// JMenu is tested before Container because a menu's items sit in its popup rather than
		// among its own children, so they are reached through getMenuComponent.
		if (c instanceof JMenu) {
			JMenu menu = (JMenu) c;
			int ncomponents = menu.getMenuComponentCount();
			for (int i = 0; i < ncomponents; ++i) {
				apply(menu.getMenuComponent(i), o);
			}
		} else if (c instanceof Container) {
			Container container = (Container) c;
			int ncomponents = container.getComponentCount();
			for (int i = 0; i < ncomponents; ++i) {
				apply(container.getComponent(i), o);
			}
		}
	}

	/**
	 * Inverses the orientation.
	 */
	public static void inverseOrientation() {
		if (isLeftToRight()) {
			forceOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		} else {
			forceOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
	}

	public static void setDebugEnabled(boolean b) {
		_debug = b;
	}

	private static void out(String msg) {
		if (!_debug) {
			return;
		}
	}
}
