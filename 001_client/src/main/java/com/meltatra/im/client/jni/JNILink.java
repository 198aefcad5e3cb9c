package com.meltatra.im.client.jni;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Java side of the messenger's Windows native library (clientjni). ApplicationManager.initJNI
 * loads the library and sets JNI_LOADED, and USE_WIN_JNI on Windows; the native methods are
 * called only then. Without the library each method takes a plain-Java path, or does nothing
 * where Java has no equivalent.
 */
public final class JNILink {

    /** True once the native library is loaded. */
    public static boolean JNI_LOADED = false;

    /** True when the Windows calls of the native library are to be used. */
    public static boolean USE_WIN_JNI = false;

    private JNILink() {
    }

    private static native void nativeAlwaysOnTop(Window w, boolean onTop);
    private static native void nativeToFront(Window w);
    private static native void nativeFlashWindow(Window w);
    private static native long nativeGetActiveWindow();
    private static native void nativeSetActiveWindow(long handle);
    /**
     * The caller's thread is held until the native call returns.
     */
    private static native boolean nativeIsIdle(int seconds);
    private static native boolean nativeIsActive();
    private static native int nativeExecuteWinApp(String path);
    private static native void nativePlayWinSound(String path, boolean strong);

    public static void alwaysOnTop(Window w, boolean onTop) {
        if (JNI_LOADED) {
            // This checks JNI_LOADED, not USE_WIN_JNI, so the native call is used on any system
            // where the library loaded.
            nativeAlwaysOnTop(w, onTop);
        } else {
            w.setAlwaysOnTop(onTop);
        }
    }

    /**
     * Raises the window; the native call does so without taking the focus.
     */
    public static void toFront(Window w) {
        if (USE_WIN_JNI) {
            nativeToFront(w);
        } else {
            w.toFront();
        }
    }

    /**
     * Flashes the window's task bar button once; Java has no way to, so it does nothing
     * without the library.
     */
    public static void flashWindow(Window w) {
        if (JNI_LOADED) {
            nativeFlashWindow(w);
        }
    }

    /**
     * Handle of the window that has the focus, for setActiveWindow; 0 without the library.
     */
    public static long getActiveWindow() {
        if (JNI_LOADED) {
            return nativeGetActiveWindow();
        }
        // 0 is the value that setActiveWindow ignores.
        return 0;
    }

    public static void setActiveWindow(long handle) {
        if (JNI_LOADED && handle != 0) {
            nativeSetActiveWindow(handle);
        }
    }

    /**
     * Waits until the user has not touched keyboard or mouse for the given seconds and returns
     * true; false when that cannot be watched (always, without the library).
     */
    public static boolean isIdle(int seconds) {
        if (JNI_LOADED) {
            return nativeIsIdle(seconds);
        }
        return false;
    }

    /**
     * Waits until the user is active again and returns true; false when that cannot be watched
     * (always, without the library).
     */
    public static boolean isActive() {
        if (JNI_LOADED) {
            return nativeIsActive();
        }
        return false;
    }

    /**
     * Opens the file with the application registered for its type. Returns 0 on success,
     * another value on failure.
     */
    public static int executeWinApp(String path) {
        if (USE_WIN_JNI) {
            return nativeExecuteWinApp(path);
        }
        try {
            // On a headless system, or one without the OPEN action, -1 is returned without trying.
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(new File(path));
                // 0 is the same success value the native call returns.
                return 0;
            }
        } catch (Exception e) {
            // Desktop.open throws when the file does not exist or no application is registered for
            // its type. That is logged, and -1 is returned.
            System.err.println("JNILink.executeWinApp(): " + e);
        }
        return -1;
    }

    public static void playWinSound(String path) {
        playSound(path, false);
    }

    /**
     * Plays the sound even over other sounds the system is playing.
     */
    public static void playWinSoundStrong(String path) {
        playSound(path, true);
    }

    private static void playSound(String path, boolean strong) {
        // A null path plays nothing, not even the beep.
        if (path == null) {
            return;
        }
        if (USE_WIN_JNI) {
            nativePlayWinSound(path, strong);
            return;
        }
        try {
            // The Java path ignores strong. A format Java Sound cannot read throws and falls
            // through to the beep.
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
            final Clip clip = AudioSystem.getClip();
            // The clip stops at the end of its data, and closing it on STOP frees the line of each
            // sound played.
            clip.addLineListener(new LineListener() {
                public void update(LineEvent e) {
                    if (e.getType() == LineEvent.Type.STOP) {
                        clip.close();
                    }
                }
            });
            clip.open(in);
            clip.start();
        } catch (Exception e) {
            // Any failure here (missing file, unreadable format, no free line) gives the system
            // beep instead.
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
