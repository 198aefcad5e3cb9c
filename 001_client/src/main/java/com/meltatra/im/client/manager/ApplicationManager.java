package com.meltatra.im.client.manager;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.util.Orientation;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Keeps the list of the messenger's open windows and the application-wide switches: whether
 * the user may exit, whether to exit without asking, the native library, and the size limit of
 * files the user sends.
 */
public final class ApplicationManager {

    /** False while the messenger must not be closed. */
    public static boolean NETLERT_CAN_EXIT = true;

    /** True to exit without asking the user first. */
    public static boolean AUTO_CLOSE = false;

    private static final String JNI_LIBRARY = "clientjni";

    /** Open windows, in the order they were shown. */
    private static Vector _activeObjects = new Vector();

    private ApplicationManager() {
    }

    /**
     * Loads the native library (name from parameter -jnifilename, default clientjni) unless
     * parameter -nojni is set. JNILink.JNI_LOADED tells whether it loaded, and USE_WIN_JNI is
     * set as well on Windows; without it the messenger takes its plain-Java paths.
     */
    public static void initJNI() {
        // Both flags are reset first, so a second call that is switched off, or whose load fails,
        // leaves both false.
        JNILink.JNI_LOADED = false;
        JNILink.USE_WIN_JNI = false;
        String nojni = Manager.getParameter("-nojni", null);
        // Any value but "false" (in any case) switches the library off. For example, "-nojni 1"
        // skips it, while "-nojni false" loads it.
        if (nojni != null && !nojni.equalsIgnoreCase("false")) {
            Manager.Out("ApplicationManager.initJNI(): native library switched off");
            return;
        }
        String lib = Manager.getParameter("-jnifilename", JNI_LIBRARY);
        try {
            // The name is mapped per system and searched on java.library.path: clientjni.dll on
            // Windows, libclientjni.so on Linux.
            System.loadLibrary(lib);
            JNILink.JNI_LOADED = true;
            // On other systems the library may load with only JNI_LOADED set, so calls that check
            // USE_WIN_JNI keep their Java paths.
            JNILink.USE_WIN_JNI = System.getProperty("os.name", "").startsWith("Windows");
            Manager.Out("ApplicationManager.initJNI(): loaded " + lib);
        } catch (Throwable t) {
            Manager.Out("ApplicationManager.initJNI(): no native library " + lib + ": " + t);
        }
    }

    public static void addActiveObject(JFrame f) {
        if (f != null && !_activeObjects.contains(f)) {
            _activeObjects.addElement(f);
        }
    }

    public static void removeActiveObject(JFrame f) {
        _activeObjects.removeElement(f);
    }

    /**
     * True when at most one window is open, so closing it would leave the user none.
     */
    public static boolean isLastActiveObject() {
        // An empty list counts as well.
        return _activeObjects.size() <= 1;
    }

    public static boolean hasOpenWindows() {
        return !_activeObjects.isEmpty();
    }

    /**
     * Applies the current look and feel and orientation to every open window again.
     */
    public static void refresh() {
        // The loop runs over a copy, so windows added or removed while the UI is updated do not
        // upset it.
        Vector v = (Vector)_activeObjects.clone();
        for (int i = 0; i < v.size(); i++) {
            JFrame f = (JFrame)v.elementAt(i);
            SwingUtilities.updateComponentTreeUI(f);
            Orientation.apply(f);
            f.validate();
            f.repaint();
        }
    }

    /**
     * Shows the frame, minimized or restored; a restored frame is brought to the front when
     * toFront is set.
     */
    public static void refreshFrame(JFrame f, boolean minimized, boolean toFront) {
        // The frame is made visible before its state is set.
        if (!f.isVisible()) {
            f.setVisible(true);
        }
        if (minimized) {
            f.setState(Frame.ICONIFIED);
        } else {
            // Only an iconified frame is restored. A frame that is already normal keeps its size
            // and position.
            if (f.getState() == Frame.ICONIFIED) {
                f.setState(Frame.NORMAL);
            }
            if (toFront) {
                f.toFront();
            }
        }
    }

    /**
     * Adds to the menu one item per other open window, titled like the window; choosing it
     * brings that window to the front.
     */
    public static void setFrameListInMenu(JFrame owner, JMenu menu) {
        for (int i = 0; i < _activeObjects.size(); i++) {
            final JFrame f = (JFrame)_activeObjects.elementAt(i);
            // The owner and hidden windows are left out, so the menu lists only the windows the
            // user can switch to.
            if (f == owner || !f.isVisible()) {
                continue;
            }
            JMenuItem mi = new JMenuItem(f.getTitle());
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    refreshFrame(f, false, true);
                }
            });
            menu.add(mi);
        }
    }

    /**
     * Shows the message in a dialog over the first open window.
     */
    public static void showMessageBox(String msg) {
        // When no window is visible, parent stays null and JOptionPane centers the dialog on the
        // screen.
        JFrame parent = null;
        for (int i = 0; i < _activeObjects.size() && parent == null; i++) {
            JFrame f = (JFrame)_activeObjects.elementAt(i);
            if (f.isVisible()) {
                parent = f;
            }
        }
        JOptionPane.showMessageDialog(parent, msg);
    }

    /**
     * True when the file is larger than parameter -maxfilesize (in KB); false when no limit is
     * set.
     */
    public static boolean isFileTooLarge(File f) {
        String max = Manager.getParameter("-maxfilesize", null);
        if (max == null) {
            return false;
        }
        try {
            // 1 KB is 1024 bytes. With "-maxfilesize 500", up to 512000 bytes is allowed, and
            // exactly that size passes. A missing file has length 0, so it is never too large.
            return f.length() > Long.parseLong(max.trim()) * 1024;
        } catch (NumberFormatException e) {
            Manager.Out("ApplicationManager.isFileTooLarge(): bad -maxfilesize " + max);
            // A value that is not a number counts as no limit.
            return false;
        }
    }
}
