/*
 * Turns resource bundle keys into configured Swing buttons, menu items and labels. Every builder
 * reads its keys through getValue, which turns a null bundle, a null key, or a null or empty value
 * into null. Each setter then skips null, so that property keeps its Swing default. The key-based
 * menuItem resolves its values and passes them to the string overload, and checkBoxItem reuses
 * setupButton.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * Builds buttons, menu items and labels from resource bundle keys. Any key may be null; a key
 * whose value is empty sets nothing. A mnemonic is the first character of its value and an
 * accelerator is the first character of its value pressed with the platform's menu shortcut key.
 */
public final class SwingUtils {

    private SwingUtils() {
    }

    /**
     * A single null check in each caller covers all four cases: no bundle, no key, a null value
     * and an empty value.
     */
    private static String getValue(SafeResourceBundle rb, String key) {
        if (rb == null || key == null) {
            return null;
        }
        String s = rb.getString(key);
        if (s == null || s.length() == 0) {
            return null;
        }
        return s;
    }

    private static void setMnemonic(AbstractButton b, String mnemonic) {
        if (mnemonic != null && mnemonic.length() > 0) {
            b.setMnemonic(mnemonic.charAt(0));
        }
    }

    private static void setAccelerator(JMenuItem mi, String accel) {
        if (accel != null && accel.length() > 0) {
            // KeyStroke.getKeyStroke(int, int) takes a key code, and letter key codes equal the
            // upper-case characters, so a value of "s" gives the S key with Ctrl on Windows and
            // Linux or Command on macOS.
            mi.setAccelerator(KeyStroke.getKeyStroke(Character.toUpperCase(accel.charAt(0)),
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
    }

    /**
     * Sets text, mnemonic, action command and tool tip on an existing button. A key whose value
     * resolves to null leaves that property as it was.
     */
    public static void setupButton(AbstractButton b, SafeResourceBundle rb, String textKey,
            String mnemonicKey, String actionCmdKey, String toolTipKey) {
        String s = getValue(rb, textKey);
        if (s != null) {
            b.setText(s);
        }
        setMnemonic(b, getValue(rb, mnemonicKey));
        s = getValue(rb, actionCmdKey);
        if (s != null) {
            b.setActionCommand(s);
        }
        s = getValue(rb, toolTipKey);
        if (s != null) {
            b.setToolTipText(s);
        }
    }

    public static JMenuItem menuItem(ActionListener l, SafeResourceBundle rb, String textKey,
            String mnemonicKey, String accelKey) {
        // The three keys are resolved first. A null text reaches the JMenuItem constructor, which
        // makes an item with no text.
        return menuItem(l, getValue(rb, textKey), getValue(rb, mnemonicKey), getValue(rb, accelKey));
    }

    public static JMenuItem menuItem(ActionListener l, String text, String mnemonic, String accel) {
        JMenuItem mi = new JMenuItem(text);
        setMnemonic(mi, mnemonic);
        setAccelerator(mi, accel);
        // A null listener leaves the item with no listener attached.
        if (l != null) {
            mi.addActionListener(l);
        }
        return mi;
    }

    public static JCheckBoxMenuItem checkBoxMenuItem(ActionListener l, SafeResourceBundle rb,
            String textKey, String mnemonicKey, String accelKey) {
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(getValue(rb, textKey));
        setMnemonic(mi, getValue(rb, mnemonicKey));
        setAccelerator(mi, getValue(rb, accelKey));
        if (l != null) {
            mi.addActionListener(l);
        }
        return mi;
    }

    /**
     * Radio items take no accelerator key. A non-null group makes this item mutually exclusive
     * with the group's other buttons.
     */
    public static JRadioButtonMenuItem radioMenuItem(ActionListener l, SafeResourceBundle rb,
            String textKey, String mnemonicKey, ButtonGroup group) {
        JRadioButtonMenuItem mi = new JRadioButtonMenuItem(getValue(rb, textKey));
        setMnemonic(mi, getValue(rb, mnemonicKey));
        if (l != null) {
            mi.addActionListener(l);
        }
        if (group != null) {
            group.add(mi);
        }
        return mi;
    }

    public static JCheckBox checkBoxItem(SafeResourceBundle rb, String actionCmdKey,
            String textKey, String mnemonicKey, String toolTipKey) {
        JCheckBox chk = new JCheckBox();
        // The key order differs between the two methods: checkBoxItem takes the action command key
        // first, and setupButton takes it after the mnemonic key.
        setupButton(chk, rb, textKey, mnemonicKey, actionCmdKey, toolTipKey);
        return chk;
    }

    public static JLabel makeLabelItem(SafeResourceBundle rb, String textKey, String mnemonicKey,
            Component labelFor) {
        JLabel lbl = new JLabel();
        String s = getValue(rb, textKey);
        if (s != null) {
            lbl.setText(s);
        }
        s = getValue(rb, mnemonicKey);
        if (s != null) {
            lbl.setDisplayedMnemonic(s.charAt(0));
        }
        // With labelFor set, pressing the label's mnemonic moves focus to that component.
        if (labelFor != null) {
            lbl.setLabelFor(labelFor);
        }
        return lbl;
    }

    /**
     * True when a label's and a button's mnemonics are the same letter. Swing then sends the key
     * to the label's component and the button cannot be reached (Java bug 4919244), so the
     * caller drops the label's mnemonic.
     */
    public static boolean gotBug4919244(SafeResourceBundle rb, String labelMnemonicKey,
            String buttonMnemonicKey) {
        String l = getValue(rb, labelMnemonicKey);
        String b = getValue(rb, buttonMnemonicKey);
        // If either mnemonic is missing, there is no clash.
        if (l == null || b == null) {
            return false;
        }
        // Mnemonics match regardless of case, so "s" and "S" count as the same letter.
        return Character.toUpperCase(l.charAt(0)) == Character.toUpperCase(b.charAt(0));
    }

    /**
     * Size of the component when it shows cols characters by rows lines in its font.
     */
    public static Dimension getComponentSize(JComponent c, int cols, int rows) {
        FontMetrics fm = c.getFontMetrics(c.getFont());
        Insets in = c.getInsets();
        // The width of 'm' serves as the width of one character. With 'm' at 8 pixels, cols 20 and
        // left and right insets of 2 each, w = 20*8+4 = 164.
        int w = cols * fm.charWidth('m') + in.left + in.right;
        // For example, 3 rows of 16-pixel lines with top and bottom insets of 1 give h = 50.
        int h = rows * fm.getHeight() + in.top + in.bottom;
        return new Dimension(w, h);
    }
}
