package com.meltatra.im.client.jni;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Java side of the Windows tray icon of the native library (clientjni). The library draws the
 * icon and its popup menu, and calls back fireMouse and firePopup when the user clicks; the
 * listeners are then told. Without the library no image can be loaded (loadImage returns -1),
 * so no icon is made.
 */
public class DesktopIndicator {

    private int _image;
    private String _tooltip;
    /**
     * Each listener is held at most once; addDesktopIndicatorListener skips one that is already
     * present.
     */
    private Vector _listeners = new Vector();

    private static native int nativeLoadImage(String icoPath);
    private static native void nativeFreeImage(int image);
    private native void nativeShow(int image, String tooltip);
    private native void nativeHide();
    private native void nativeSetPopupMenu(String[] labels, int[] types, int defaultItem);

    /**
     * Loads a Windows .ico file; returns its handle, or -1 when it could not be loaded.
     */
    public static int loadImage(String icoPath) {
        if (!JNILink.JNI_LOADED) {
            return -1;
        }
        return nativeLoadImage(icoPath);
    }

    public static void freeImage(int image) {
        // -1 is what loadImage returns on failure, so it is never passed to the library.
        if (JNILink.JNI_LOADED && image != -1) {
            nativeFreeImage(image);
        }
    }

    /**
     * Shows the icon with the image from loadImage and the tooltip.
     */
    public DesktopIndicator(int image, String tooltip) {
        _image = image;
        _tooltip = tooltip;
        // Without the library the object still exists but shows nothing, and hide and setPopupMenu
        // do nothing either.
        if (JNILink.JNI_LOADED) {
            nativeShow(_image, _tooltip);
        }
    }

    public void hide() {
        if (JNILink.JNI_LOADED) {
            nativeHide();
        }
    }

    /**
     * labels and types run in parallel: type 1 shows the label as an item, type 2 a separator
     * line. defaultItem is shown in bold.
     */
    public void setPopupMenu(String[] labels, int[] types, int defaultItem) {
        if (JNILink.JNI_LOADED) {
            nativeSetPopupMenu(labels, types, defaultItem);
        }
    }

    public void addDesktopIndicatorListener(DesktopIndicatorListener l) {
        // A listener added twice is kept once, so it is told once per click.
        if (!_listeners.contains(l)) {
            _listeners.addElement(l);
        }
    }

    public void removeDesktopIndicatorListener(DesktopIndicatorListener l) {
        _listeners.removeElement(l);
    }

    /**
     * Called by the library's thread on a click: button is "Left" or "Right". The listeners are
     * told on the event dispatch thread.
     */
    private void fireMouse(String button, final boolean doubleClick) {
        // Listeners read the button from getActionCommand().
        final ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, button);
        // The copy is taken on the library's thread, so listeners added or removed before the
        // queued task runs do not change who this click reaches.
        final Vector v = (Vector)_listeners.clone();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < v.size(); i++) {
                    DesktopIndicatorListener l = (DesktopIndicatorListener)v.elementAt(i);
                    if (doubleClick) {
                        l.onDesktopIndicatorMouseDblClicked(e);
                    } else {
                        l.onDesktopIndicatorMousePressed(e);
                    }
                }
            }
        });
    }

    /**
     * Called by the library's thread when an item of the popup menu is chosen.
     */
    private void firePopup(final int index) {
        // The copy is taken here, as in fireMouse, so the loop is not upset by listeners added or
        // removed meanwhile.
        final Vector v = (Vector)_listeners.clone();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < v.size(); i++) {
                    ((DesktopIndicatorListener)v.elementAt(i)).onDesktopIndicatorPopupClicked(index);
                }
            }
        });
    }
}
