/*
 * Unit checks for the util helpers. They cover StringUtility's macro substitution, boolean
 * parsing, address handling and sorting, and StringConverter's encode and decode. They also cover
 * HostPort parsing and FileUtility's free-name search and template find-and-replace in a temporary
 * folder.
 */
package com.sun.im.service.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void macrosAndBooleans() {
        assertEquals("Hi bob, bye bob", StringUtility.substitute("Hi __MACRO__, bye __MACRO__",
                "__MACRO__", "bob"));
        assertEquals("a%20b", StringUtility.replaceString(" ", "%20", "a b"));
        // With an empty value the macro is replaced by nothing, which leaves both surrounding
        // spaces.
        assertEquals("x  y", StringUtility.substituteMacros("x ${attr:mail} y", "${attr:", "}", ""));
        HashMap m = new HashMap();
        m.put("curEntry", "3");
        // Only keys present in the map are replaced; ${attr:n} has no entry and stays as written.
        assertEquals("3 of ${attr:n}", StringUtility.substituteMacros("${attr:curEntry} of ${attr:n}",
                m, "${attr:", "}"));
        assertTrue(StringUtility.getBoolean("TRUE"));
        // Null counts as false, the two-argument form returns its default only for null, and any
        // text other than a true word gives false even when the default is true.
        assertFalse(StringUtility.getBoolean(null));
        assertTrue(StringUtility.getBoolean(null, true));
        assertFalse(StringUtility.getBoolean("no", true));
        assertEquals("false", StringUtility.getBooleanString(false));
    }

    @Test
    public void addresses() {
        // Everything from the first slash on is dropped, so a resource that itself holds a slash
        // is removed whole.
        assertEquals("bob@example.com", StringUtility.removeResource("bob@example.com/home/x"));
        assertEquals("example.com", StringUtility.getDomainFromAddress("bob@example.com/r", null));
        // An address without @ has no domain, so the given default, here null, is returned.
        assertNull(StringUtility.getDomainFromAddress("bob", null));
        assertEquals("bob", StringUtility.getLocalPartFromAddress("bob@example.com/r"));
        assertEquals("bob@d", StringUtility.appendDomainToAddress("bob", "d"));
        assertEquals("bob@e", StringUtility.appendDomainToAddress("bob@e", "d"));
        // The space becomes \20 and each @ except the last becomes \40; the final @ stays as the
        // domain separator.
        assertEquals("j\\20doe\\40x@d", StringUtility.quoteSpecialCharacters("j doe@x@d"));
    }

    @Test
    public void sortsInPlace() {
        Vector v = new Vector();
        v.add("b");
        v.add("C");
        v.add("a");
        StringUtility.sort(v);
        // The ordering ignores case, and the Vector itself is reordered.
        assertEquals("[a, b, C]", v.toString());
        Object[] a = { "z", "Y" };
        // The array form sorts the array it is given and returns that same array.
        assertSame(a, StringUtility.sort(a));
        assertEquals("Y", a[0]);
    }

    @Test
    public void passwordRoundTrip() {
        // The plain text must not appear in the encoded string, and decoding with the same number
        // must restore the non-ASCII character and the equals sign.
        String s = StringConverter.encode("s\u00e9cret=1", 190);
        assertFalse(s.indexOf("cret") >= 0);
        assertEquals("s\u00e9cret=1", StringConverter.decode(s, 190));
    }

    @Test
    public void hostPort() {
        HostPort hp = new HostPort("proxy:3128", 8080);
        assertEquals("proxy", hp.getHostName());
        assertEquals(3128, hp.getPort());
        // Without a port the default is kept, a port that is not a number gives 0 here, and the
        // brackets around an IPv6 host are stripped.
        assertEquals(8080, new HostPort("proxy", 8080).getPort());
        assertEquals(0, new HostPort("proxy:x", 0).getPort());
        assertEquals("::1", new HostPort("[::1]:5222", 0).getHostName());
    }

    @Test
    public void newFileAndFindReplace() throws Exception {
        File dir = tmp.getRoot();
        assertEquals("a.txt", FileUtility.getNewFile(dir, "a.txt").getName());
        new File(dir, "a.txt").createNewFile();
        new File(dir, "a(1).txt").createNewFile();
        // With a.txt and a(1).txt already taken, the search counts upward to a(2).txt.
        assertEquals("a(2).txt", FileUtility.getNewFile(dir, "a.txt").getName());

        File in = new File(dir, "im.jnlp.template");
        Files.write(in.toPath(), "<j codebase=\"INSERT_CODEBASE_HERE\" l=\"INSERT_LOCALE_HERE\"/>"
                .getBytes("ISO-8859-1"));
        HashMap m = new HashMap();
        m.put("INSERT_CODEBASE_HERE", "http://127.0.0.1/im");
        m.put("INSERT_LOCALE_HERE", "fr");
        File out = new File(dir, "im.jnlp");
        // Each map key found in the template is replaced by its value, and the file is read and
        // written in ISO-8859-1.
        FileUtility.findReplace(in, out, m, null, "ISO-8859-1");
        assertEquals("<j codebase=\"http://127.0.0.1/im\" l=\"fr\"/>",
                new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
    }
}
