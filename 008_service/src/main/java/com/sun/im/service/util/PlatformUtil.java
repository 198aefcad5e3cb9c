package com.sun.im.service.util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

/**
 * Tests and names for the platform the client runs on, read from the system properties.
 */
public class PlatformUtil {

    /**
     * Never returns null. A missing or unreadable property gives "", so the startsWith and equals
     * tests below cannot throw.
     */
    private static String prop(String name) {
        try {
            String s = System.getProperty(name);
            return (s == null) ? "" : s;
        } catch (SecurityException e) {
            // an applet may not read every property
            return "";
        }
    }

    public static boolean isWin() {
        return getOSName().startsWith("Windows");
    }

    public static boolean is95() {
        return getOSName().equals("Windows 95");
    }

    public static boolean is98() {
        return getOSName().equals("Windows 98");
    }

    public static boolean isMac() {
        return getOSName().startsWith("Mac");
    }

    public static boolean isOS2() {
        return getOSName().startsWith("OS/2");
    }

    /**
     * Either name counts.
     */
    public static boolean isSun() {
        return getOSName().equals("SunOS") || getOSName().equals("Solaris");
    }

    /** Any other system is taken for a Unix. */
    public static boolean isUnix() {
        // An empty OS name, from an unreadable property, matches none of the three and so counts
        // as Unix.
        return !isWin() && !isMac() && !isOS2();
    }

    public static boolean isJDK1_1() {
        return getJavaVersion().startsWith("1.1");
    }

    public static boolean isJDK1_2() {
        return getJavaVersion().startsWith("1.2");
    }

    public static boolean isJDK1_3() {
        return getJavaVersion().startsWith("1.3");
    }

    public static boolean isJDK1_4() {
        return getJavaVersion().startsWith("1.4");
    }

    /** True on Java 1.2 and on every later version. */
    public static boolean isJava2() {
        // Tests only the version prefix, so "1.5", "9" and "17" all count as Java 2. An unreadable
        // version ("") counts too.
        return !isJDK1_1() && !getJavaVersion().startsWith("1.0");
    }

    public static String getHomeDir() {
        return prop("user.home");
    }

    public static String getUserDir() {
        return prop("user.dir");
    }

    public static String getUserName() {
        return prop("user.name");
    }

    public static String getJavaVersion() {
        return prop("java.version");
    }

    public static String getVMVersion() {
        return prop("java.vm.version");
    }

    public static String getOSName() {
        return prop("os.name");
    }

    /** The OS name without its blanks, for use in property keys. */
    public static String getNoSpaceOSName() {
        // The arguments are find, replace, then text. "Windows XP" gives "WindowsXP".
        return StringUtility.replaceString(" ", "", getOSName());
    }

    public static String getOSVersion() {
        return prop("os.version");
    }

    public static String getOSArch() {
        return prop("os.arch");
    }

    /** The local IP address, or "127.0.0.1" when it can't be found. */
    public static String getLocalHost() {
        try {
            // Any failure, an unknown host included, falls back to the loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /** All system properties, one "name=value" a line, sorted by name. */
    public static String viewSystemInfo() {
        StringBuffer ret = new StringBuffer();
        try {
            Properties p = System.getProperties();
            // The keys are copied into a list so they can be sorted without touching the
            // Properties.
            ArrayList names = new ArrayList(p.keySet());
            Collections.sort(names);
            for (Iterator i = names.iterator(); i.hasNext(); ) {
                String n = (String) i.next();
                ret.append(n).append('=').append(p.getProperty(n))
                   .append(StringUtility.lineSeparator);
            }
        } catch (SecurityException e) {
            // When the properties cannot be read, the exception text is returned in place of the
            // list.
            ret.append(e.toString());
        }
        return ret.toString();
    }

    /**
     * Windows 95/98 needed WinSock 2 loaded before networking; current JVMs need nothing.
     */
    public static void loadWinSock() {
    }
}
