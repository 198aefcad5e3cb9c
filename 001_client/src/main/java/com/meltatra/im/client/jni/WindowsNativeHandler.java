package com.meltatra.im.client.jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Start-up shortcuts on Windows. A shortcut is an Internet shortcut file (name.url) that opens
 * its target URL; in the user's Startup folder it runs when the user logs on.
 */
public final class WindowsNativeHandler {

    private static final String SHORTCUT_SUFFIX = ".url";

    private WindowsNativeHandler() {
    }

    /**
     * The user's Startup folder: under APPDATA, or under the home folder where APPDATA is not
     * set.
     */
    private static File getStartupFolder() {
        // The path is APPDATA\Microsoft\Windows\Start Menu\Programs\Startup.
        String base = System.getenv("APPDATA");
        if (base == null) {
            base = System.getProperty("user.home");
        }
        return new File(base, "Microsoft" + File.separator + "Windows" + File.separator
                + "Start Menu" + File.separator + "Programs" + File.separator + "Startup");
    }

    /**
     * The start-up shortcut file of that name; it exists only once installShortcut made it.
     */
    public static File isShortcutAvailable(String name) {
        return new File(getStartupFolder(), name + SHORTCUT_SUFFIX);
    }

    /**
     * Writes a shortcut named name in folder (the Startup folder when null) that opens target,
     * shown with the icon file. An Internet shortcut holds no description, working folder or
     * arguments, so those are not used. Returns 0, or -1 when the file could not be written.
     */
    public static int installShortcut(String folder, String name, String desc, String workDir,
            String target, String args, String iconPath) {
        File dir = (folder != null) ? new File(folder) : getStartupFolder();
        // mkdirs also makes missing parent folders. A plain file already at that path makes this
        // return -1.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return -1;
        }
        PrintWriter out = null;
        try {
            // FileOutputStream truncates the file, so an existing shortcut of the same name is
            // replaced.
            out = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, name + SHORTCUT_SUFFIX)), "UTF-8"));
            // Lines end in CR LF, as in an INI file.
            out.print("[InternetShortcut]\r\n");
            out.print("URL=" + target + "\r\n");
            if (iconPath != null) {
                out.print("IconFile=" + iconPath + "\r\n");
                out.print("IconIndex=0\r\n");
            }
            out.flush();
            // PrintWriter never throws on write. checkError flushes and reports whether any write
            // failed.
            return out.checkError() ? -1 : 0;
        } catch (IOException e) {
            // Only opening the file, or naming the encoding, can throw here, for example when the
            // folder is not writable.
            System.err.println("WindowsNativeHandler.installShortcut(): " + e);
            return -1;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
