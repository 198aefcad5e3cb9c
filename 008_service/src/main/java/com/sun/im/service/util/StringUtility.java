package com.sun.im.service.util;

import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * String helpers: macro substitution, booleans in properties, addresses (user@domain/resource)
 * and sorting for display.
 */
public class StringUtility {

    /**
     * Falls back to "\n" when the property is not set.
     */
    public static final String lineSeparator = System.getProperty("line.separator", "\n");

    /**
     * Replaces each occurrence of macro (for example "__MACRO__") in s by value; a null value
     * counts as "".
     */
    public static String substitute(String s, String macro, String value) {
        // The argument order differs from replaceString: here the text comes first.
        return replaceString(macro, value, s);
    }

    /**
     * Replaces each occurrence of find in s by replace. Note the order of the arguments.
     */
    public static String replaceString(String find, String replace, String s) {
        // An empty find returns s unchanged. Matching "" would never advance.
        if (s == null || find == null || find.length() == 0) return s;
        if (replace == null) replace = "";
        int i = s.indexOf(find);
        if (i < 0) return s;
        StringBuffer ret = new StringBuffer(s.length() + 16);
        int from = 0;
        while (i >= 0) {
            ret.append(s.substring(from, i)).append(replace);
            // The search resumes after the match, so replaced text is never scanned again.
            // Replacing "a" by "aa" in "aa" gives "aaaa".
            from = i + find.length();
            i = s.indexOf(find, from);
        }
        ret.append(s.substring(from));
        return ret.toString();
    }

    /**
     * Replaces header + key + trailer by the value of key in map, for each key of the map.
     */
    public static String substituteMacros(String s, Map map, String header, String trailer) {
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            Object v = e.getValue();
            // Keys are replaced one at a time in map order. A value that holds another macro may
            // therefore be replaced again by a later key.
            s = replaceString(header + e.getKey() + trailer, (v == null) ? "" : v.toString(), s);
        }
        return s;
    }

    /**
     * Replaces every macro header...trailer, whatever its name, by replacement.
     */
    public static String substituteMacros(String s, String header, String trailer,
                                          String replacement) {
        if (s == null) return null;
        StringBuffer ret = new StringBuffer(s.length());
        int from = 0;
        int i = s.indexOf(header);
        while (i >= 0) {
            // The trailer is looked for only after the header. With header and trailer both "__",
            // "__A__" is a single macro.
            int j = s.indexOf(trailer, i + header.length());
            // If no trailer follows a header, the scan ends and the rest is copied unchanged.
            if (j < 0) break;
            ret.append(s.substring(from, i)).append(replacement);
            from = j + trailer.length();
            i = s.indexOf(header, from);
        }
        ret.append(s.substring(from));
        return ret.toString();
    }

    /**
     * "true", "yes", "on" and "1" (in any case) are true; anything else, null too, is false.
     */
    public static boolean getBoolean(String s) {
        return getBoolean(s, false);
    }

    /**
     * As getBoolean(String), but null or blank gives def.
     */
    public static boolean getBoolean(String s, boolean def) {
        if (s == null) return def;
        s = s.trim();
        if (s.length() == 0) return def;
        // "1" is the only number that counts. "2" and "-1" are false.
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")
            || s.equalsIgnoreCase("on") || s.equals("1");
    }

    public static String getBooleanString(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * user + "@" + domain, unless the address has a domain already (or domain is empty).
     */
    public static String appendDomainToAddress(String address, String domain) {
        if (address == null || domain == null || domain.length() == 0
                || address.indexOf('@') >= 0) {
            return address;
        }
        return address + "@" + domain;
    }

    /**
     * The domain of user@domain/resource, or def when the address has none.
     */
    public static String getDomainFromAddress(String address, String def) {
        if (address == null) return def;
        // The resource is cut first, so an "@" inside it is not taken for the domain.
        address = removeResource(address);
        // The split is at the last "@", so "a@b@c" has domain "c". A trailing "@" gives def.
        int at = address.lastIndexOf('@');
        if (at < 0 || at == address.length() - 1) return def;
        return address.substring(at + 1);
    }

    /**
     * The user part of user@domain/resource; an address without "@" is all user part.
     */
    public static String getLocalPartFromAddress(String address) {
        if (address == null) return null;
        address = removeResource(address);
        int at = address.lastIndexOf('@');
        // "a@b/c" gives "a".
        return (at < 0) ? address : address.substring(0, at);
    }

    /**
     * user@domain/resource without "/resource". The resource starts at the first "/" (a user or
     * domain part holds none).
     */
    public static String removeResource(String address) {
        if (address == null) return null;
        int slash = address.indexOf('/');
        return (slash < 0) ? address : address.substring(0, slash);
    }

    private static final String ESCAPED = " \"&'/:<>@";

    /**
     * Escapes the characters a JID user part may not hold, as XEP-0106 does ("\20" for a blank,
     * "\40" for "@", ...). With user@domain only the user part is escaped; a backslash is
     * escaped only where it would read as an escape.
     */
    public static String quoteSpecialCharacters(String s) {
        if (s == null) return null;
        int at = s.lastIndexOf('@');
        String domain = "";
        // The test is at > 0, so with a leading "@" there is no user part. The whole string is
        // then escaped, that "@" included.
        if (at > 0) {
            domain = s.substring(at);
            s = s.substring(0, at);
        }
        StringBuffer ret = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (ESCAPED.indexOf(c) >= 0 || (c == '\\' && isEscape(s, i))) {
                // The code is the character's hex value: " " gives "\20" and "@" gives "\40".
                // Every escaped character is below 0x80, so the code is always two digits.
                ret.append('\\').append(Integer.toHexString(c));
            } else {
                ret.append(c);
            }
        }
        return ret.append(domain).toString();
    }

    private static final String CODES = " 20 22 26 27 2f 3a 3c 3e 40 5c ";

    private static boolean isEscape(String s, int i) {
        // A backslash followed by the two digits of an escape code (case ignored) would read as an
        // escape. "5c" is itself in the list. The surrounding blanks stop a pair from matching
        // across two codes.
        return i + 3 <= s.length()
            && CODES.indexOf(" " + s.substring(i + 1, i + 3).toLowerCase() + " ") >= 0;
    }

    public static boolean contains(String[] a, String s) {
        if (a == null) return false;
        for (int i = 0; i < a.length; i++) {
            // A null entry matches a null s.
            if (a[i] == null ? s == null : a[i].equals(s)) return true;
        }
        return false;
    }

    /**
     * The first value of a multi-valued attribute (a Set); a String is its own value.
     */
    public static String getFirstAttr(Object o) {
        if (o instanceof Set) {
            Iterator i = ((Set) o).iterator();
            // An empty Set gives null. Which value comes first depends on the Set's iteration
            // order.
            return i.hasNext() ? (String) i.next() : null;
        }
        return (String) o;
    }

    public static boolean isValidEmailAddress(String s) {
        return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    }

    /**
     * Digits with optional "+", blanks, dashes, dots and brackets; at least three digits.
     */
    public static boolean isValidPhoneNumber(String s) {
        // The digit count ignores every other character. "(1) 2-3" has three digits and passes.
        return s != null && s.trim().matches("\\+?[0-9 ().-]+")
            && s.replaceAll("[^0-9]", "").length() >= 3;
    }

    /**
     * Sorts v in place by displayed name, ignoring case, and returns it.
     */
    public static Vector sort(Vector v) {
        if (v != null) Collections.sort(v, DISPLAY_ORDER);
        return v;
    }

    /**
     * Sorts a in place by displayed name, ignoring case, and returns it.
     */
    public static Object[] sort(Object[] a) {
        if (a != null) Arrays.sort(a, DISPLAY_ORDER);
        return a;
    }

    private static final Comparator DISPLAY_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            // Comparison ignores case. Both sorts are stable, so items with equal names keep their
            // order.
            return key(a).compareToIgnoreCase(key(b));
        }
    };

    /**
     * Never returns null. A principal without a display name sorts by UID, a conference without
     * one by destination, and null sorts as "".
     */
    private static String key(Object o) {
        String s = null;
        if (o instanceof CollaborationPrincipal) {
            s = ((CollaborationPrincipal) o).getDisplayName();
            if (s == null) s = ((CollaborationPrincipal) o).getUID();
        } else if (o instanceof Conference) {
            s = ((Conference) o).getDisplayName();
            if (s == null) s = ((Conference) o).getDestination();
        } else if (o != null) {
            s = o.toString();
        }
        return (s == null) ? "" : s;
    }
}
