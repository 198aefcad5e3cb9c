/*
 * Receives one incoming file into every output file registered for it, then checks the result
 * against the size and MD5 hash the sender announced. Calls go in order: addOutput for each
 * target, then open, which creates the digest and one FileOutputStream per registered file, then
 * write for each chunk, then close. write copies each chunk to all streams and feeds the digest
 * and byte count. close fixes the hex digest, and checkIntegrity compares that shared state only
 * after close.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.ReceiverFileStreamingProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An incoming file as the sender announced it (name, size, MD5 hash) and the files its bytes
 * are written to.
 */
public class XMPPFileStreamingProfile implements ReceiverFileStreamingProfile {

    private String _name;
    private long _size;
    private String _hash;
    /**
     * Targets added by addOutput; open turns each into a stream in _outputs, so a file added after
     * open receives no bytes.
     */
    private List _files = new ArrayList();
    private List _outputs = new ArrayList();
    private MessageDigest _md5;
    private String _digest;
    /**
     * Sum of all chunk lengths; set to -1 when a stream fails to close, so it no longer matches a
     * non-negative announced size.
     */
    private long _received = 0;
    private boolean _closed = false;

    XMPPFileStreamingProfile(String name, long size, String hash) {
        _name = name;
        _size = size;
        _hash = hash;
    }

    public String getName() {
        return _name;
    }

    public void addOutput(File file) {
        _files.add(file);
    }

    void open() throws IOException {
        try {
            // A missing MD5 algorithm is reported as an IOException, so open fails with the same
            // type as a file that cannot be created.
            _md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }
        // If one FileOutputStream cannot be created, the streams opened before it stay in _outputs
        // and are still closed by close.
        for (Iterator i = _files.iterator(); i.hasNext(); ) {
            _outputs.add(new FileOutputStream((File) i.next()));
        }
    }

    void write(byte[] bytes) throws IOException {
        for (Iterator i = _outputs.iterator(); i.hasNext(); ) {
            ((OutputStream) i.next()).write(bytes);
        }
        // Requires open first, since _md5 is only set there.
        _md5.update(bytes);
        _received += bytes.length;
    }

    void close() {
        for (Iterator i = _outputs.iterator(); i.hasNext(); ) {
            try {
                ((OutputStream) i.next()).close();
            } catch (IOException e) {
                // A failed close marks the transfer as damaged, but the loop still closes the
                // remaining streams.
                _received = -1;
            }
        }
        // _md5 is null when open was never called or failed at getInstance; _digest then stays
        // null and checkIntegrity returns 1.
        if (_md5 != null) {
            _digest = XMPPStreamingService.toHex(_md5.digest());
        }
        _closed = true;
    }

    /**
     * @return 0 when as many bytes came as announced, with the announced hash (if any); else 1
     * @throws IllegalStateException before the stream is closed
     */
    public int checkIntegrity() {
        if (!_closed) {
            throw new IllegalStateException(_name + " is still being received");
        }
        // Example: announced 1000 bytes and hash AB12.., received 1000 bytes with digest ab12..
        // gives 0; received 999 bytes gives 1 whatever the hash.
        if (_received != _size || _digest == null) {
            return 1;
        }
        return (_hash == null || _hash.equalsIgnoreCase(_digest)) ? 0 : 1;
    }
}
