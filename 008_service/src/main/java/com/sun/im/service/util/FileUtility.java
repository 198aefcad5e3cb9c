package com.sun.im.service.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * File helpers. Except where they say so, they print a failure and don't throw it: the
 * client calls them from event handlers without a catch.
 */
public class FileUtility {

    public static void copyFile(File in, File out) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file.
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (IOException e) {
            // The failure is only printed; out may be left partly written.
            System.err.println("FileUtility.copyFile: " + e);
        } finally {
            // close ignores null and swallows its own exception, so os is still closed when
            // opening in or closing is failed.
            close(is);
            close(os);
        }
    }

    public static void save(File f, byte[] b) {
        try {
            write(f, b);
        } catch (IOException e) {
            System.err.println("FileUtility.save: " + e);
        }
    }

    /**
     * Unlike the File form, this one passes the IOException to the caller.
     */
    public static void save(String path, byte[] b) throws IOException {
        write(new File(path), b);
    }

    /**
     * Saves s as UTF-8 on the worker; without a worker, at once.
     */
    public static void save(final File f, final String s, Worker w) {
        Runnable r = new Runnable() {
            public void run() {
                // With a worker this runs later on the worker's thread, with f and s as given.
                writeString(f, s);
            }
        };
        if (w != null) {
            w.addRunnable(r);
        } else {
            r.run();
        }
    }

    public static void writeString(File f, String s) {
        try {
            write(f, s.getBytes("UTF-8"));
        } catch (IOException e) {
            System.err.println("FileUtility.writeString: " + e);
        }
    }

    /**
     * A file in dir whose name is not taken: name itself if free, else "base(1).ext",
     * "base(2).ext", ...
     */
    public static File getNewFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        // dot > 0 treats a leading dot as no extension: ".profile" gives ".profile(1)"; "a.tar.gz"
        // gives "a.tar(1).gz".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        // No upper bound; the loop ends at the first free name.
        for (int i = 1; ; i++) {
            f = new File(dir, base + "(" + i + ")" + ext);
            if (!f.exists()) return f;
        }
    }

    /**
     * Sets the owner/group/other permissions given in octal ("0700"). Does nothing where the
     * file system has no POSIX permissions.
     */
    public static void setFilePermissions(File f, String mode) {
        try {
            // Octal: "0750" is 488, bits 111 101 000. Bit i maps to bits[i], bit 0 others execute
            // up to bit 8 owner read; higher bits are ignored.
            int m = Integer.parseInt(mode, 8);
            PosixFilePermission[] bits = {
                PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
                PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
                PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_READ };
            Set perms = new HashSet();
            for (int i = 0; i < bits.length; i++) {
                if ((m & (1 << i)) != 0) perms.add(bits[i]);
            }
            // Replaces every permission; a bit not set is removed.
            Files.setPosixFilePermissions(f.toPath(), perms);
        } catch (UnsupportedOperationException e) {
            // not a POSIX file system
        } catch (Exception e) {
            // A mode that is not octal (NumberFormatException) and I/O errors are only printed.
            System.err.println("FileUtility.setFilePermissions: " + e);
        }
    }

    /**
     * Copies in to out in the encoding enc, replacing each key of map by its value. With a
     * delimiter, the text replaced is delimiter + key + delimiter.
     */
    public static void findReplace(File in, File out, Map map, String delimiter, String enc)
            throws IOException {
        // The whole file is held in memory.
        String s = new String(read(in), enc);
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            if (delimiter != null) key = delimiter + key + delimiter;
            // Replacements run in map order on the text so far, so a value containing a later key
            // is replaced too; a null value becomes "null".
            s = StringUtility.replaceString(key, String.valueOf(e.getValue()), s);
        }
        write(out, s.getBytes(enc));
    }

    private static byte[] read(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            close(is);
        }
    }

    private static void write(File f, byte[] b) throws IOException {
        // Truncates an existing file.
        OutputStream os = new FileOutputStream(f);
        try {
            os.write(b);
        } finally {
            // Not swallowed here, so a failure on close reaches the caller.
            os.close();
        }
    }

    /**
     * Takes Object so one method closes either kind of stream; null and other types are ignored.
     */
    private static void close(Object o) {
        try {
            if (o instanceof InputStream) ((InputStream) o).close();
            if (o instanceof OutputStream) ((OutputStream) o).close();
        } catch (IOException e) {
        }
    }
}
