/*
 * Tests file transfer between two online users on the local server, and the transfer profile's
 * size and MD5 check on its own. Before sending, a must hear presence from b's full resource. b's
 * Heard listener accepts into a temporary file when its accept field is set and refuses when it is
 * null, and both listeners report the transfer as a sequence of text lines. The integrity check
 * gives 0 for a match and 1 for a mismatch, and throws IllegalStateException while the profile is
 * still open.
 */
package com.sun.im.service.xmpp;

import static com.sun.im.service.xmpp.XMPPSessionTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * File transfer against the ejabberd on 127.0.0.1:5222, and the integrity check.
 */
public class XMPPStreamingTest {

    @Test
    public void sendAcceptReject() throws Exception {
        String a = newUser(), b = newUser();
        XMPPSession sa = online(a), sb = online(b);
        Events ea = new Events();
        sa.getPresenceService().addPresenceInfoListener(ea);
        sa.getPresenceService().subscribe(b);
        contact(sa, b, 2, 0);
        sb.getPresenceService().authorize(a);
        while (((String) ea.next()).indexOf(b + "/test") < 0) ; // a hears b's resource
        Heard ha = new Heard(), hb = new Heard();
        sb.getStreamingService().initialize(hb);
        byte[] bytes = new byte[10000];
        // Seeding the generator with 1 gives the same 10000 bytes on every run.
        new Random(1).nextBytes(bytes);
        File f = File.createTempFile("send", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), bytes);
        hb.accept = File.createTempFile("got", ".bin");
        hb.accept.deleteOnExit();
        sa.getStreamingService().sendFile(b, f, ha);
        assertEquals("offer " + a + " " + f.getName(), hb.next());
        assertEquals("started", hb.next());
        // Both sides report "started", then "closed 0 null", and the received file must match the
        // bytes that were sent.
        assertEquals("closed 0 null", hb.next());
        assertEquals("started", ha.next());
        assertEquals("closed 0 null", ha.next());
        assertArrayEquals(bytes, Files.readAllBytes(hb.accept.toPath()));
        assertEquals(0, hb.profile.checkIntegrity());

        // With no file to accept into, b refuses; the sender hears "closed 1 no thanks".
        hb.accept = null;
        sa.getStreamingService().sendFile(b, f, ha);
        assertEquals("offer " + a + " " + f.getName(), hb.next());
        assertEquals("closed 1 no thanks", ha.next());
        sa.logout();
        sb.logout();
    }

    @Test
    public void integrity() throws Exception {
        String md5 = XMPPStreamingService.toHex(
                java.security.MessageDigest.getInstance("MD5").digest("abc".getBytes()));
        XMPPFileStreamingProfile p = new XMPPFileStreamingProfile("a", 3, md5);
        p.open();
        p.write("abc".getBytes());
        try {
            // The check throws IllegalStateException until the profile is closed.
            p.checkIntegrity();
            fail();
        } catch (IllegalStateException e) {
        }
        p.close();
        assertEquals(0, p.checkIntegrity());
        p = new XMPPFileStreamingProfile("a", 3, md5);
        p.open();
        p.write("abd".getBytes());
        p.close();
        // Same length but different content gives 1 for a digest mismatch; a declared size of 4
        // with 3 bytes written also gives 1 even with no digest.
        assertEquals(1, p.checkIntegrity());
        p = new XMPPFileStreamingProfile("a", 4, null);
        p.open();
        p.write("abc".getBytes());
        p.close();
        assertEquals(1, p.checkIntegrity());
    }
}
