/*
 * Sends and receives files over the session's iq traffic. sendFile resolves a full address, hashes
 * the file and sends a stream initiation offer, keeping it in _offers under the iq id. When the
 * answer reaches handlePacket, answered checks that in-band bytestreams were chosen and starts a
 * thread that runs transfer. Incoming offers go to offered, which hands the listener a profile and
 * an XMPPContentStream. Their bytestream packets are then routed to streams that were registered
 * through addStream under the key "sender sid". Each of the two maps is guarded by synchronizing
 * on the map itself.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceTuple;
import com.sun.im.service.StreamingService;
import com.sun.im.service.StreamingServiceListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * File transfer: a stream initiation offer (XEP-0095, file transfer profile XEP-0096) to the
 * recipient's full JID, then the file in in-band bytestream blocks (XEP-0047, iq stanzas). The
 * sender waits for the receiver's answer as long as it takes; the bytes go out on a thread of
 * their own.
 */
public class XMPPStreamingService implements StreamingService, XMPPPacketHandler {

    static final String SI_NS = "http://jabber.org/protocol/si";
    static final String FILE_NS = "http://jabber.org/protocol/si/profile/file-transfer";
    static final String FEATURE_NS = "http://jabber.org/protocol/feature-neg";
    static final String IBB_NS = "http://jabber.org/protocol/ibb";

    /**
     * Used as the read buffer for hashing and as the announced block-size. Each data iq carries at
     * most this many raw bytes, Base64-encoded: 4096 bytes become 5464 characters.
     */
    static final int BLOCK_SIZE = 4096;

    XMPPSession _session;
    private StreamingServiceListener _listener;
    /** Offers made, by iq id: {to, sid, file, listener}. */
    private Map _offers = new HashMap();
    /** Accepted incoming streams, by "sender sid". */
    private Map _streams = new HashMap();

    /**
     * Registers with the session for iq packets, so that answers to offers, new offers and
     * bytestream packets all reach handlePacket.
     */
    public XMPPStreamingService(XMPPSession session) {
        _session = session;
        session.addPacketHandler("iq", null, this);
    }

    /**
     * Until this is called, _listener is null and handlePacket does not claim incoming offers.
     */
    public void initialize(StreamingServiceListener listener) throws CollaborationException {
        _listener = listener;
    }

    /** MD5 of the bytes as hex, as XEP-0096 gives the hash. */
    static String toHex(byte[] digest) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Each byte gives two hex digits. The mask after the shift drops the sign extension:
            // byte -1 shifted gives -1, and & 0xf gives 15, so the output is "ff".
            sb.append(Integer.toHexString((digest[i] >> 4) & 0xf))
                    .append(Integer.toHexString(digest[i] & 0xf));
        }
        return sb.toString();
    }

    private static String md5(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[BLOCK_SIZE];
            int n;
            // Reads the whole file in BLOCK_SIZE chunks until the end.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            // A missing MD5 algorithm is turned into an IOException, so sendFile reports it like a
            // read failure.
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
    }

    /**
     * The address of an available resource of the recipient: known from his presence or from
     * a room he is in.
     */
    private String fullJID(String recipient) throws CollaborationException {
        // An address that already has a resource is used as given, without any presence check.
        if (new JID(recipient).getResource() != null) {
            return recipient;
        }
        Presence p = _session.getPresenceService().fetchPresence(new String[] {recipient})[0];
        if (p != null) {
            for (Iterator i = p.getTuples().iterator(); i.hasNext(); ) {
                PresenceTuple t = (PresenceTuple) i.next();
                // The first tuple that is neither CLOSED nor PENDING supplies the address.
                if (!PresenceService.CLOSED.equals(t.getStatus())
                        && !PresenceService.PENDING.equals(t.getStatus())) {
                    return t.getContact();
                }
            }
        }
        // Falls back to the conference service, looking for a room occupant with the same bare
        // address.
        String jid = ((XMPPConferenceService) _session.getConferenceService())
                .findOccupant(XMPPSession.bare(recipient));
        if (jid == null) {
            throw new CollaborationException(recipient + " is not online");
        }
        return jid;
    }

    public void sendFile(String recipient, File file, ContentStreamListener listener)
            throws CollaborationException {
        // The recipient is resolved before the file is hashed, so an offline recipient fails
        // without reading the file.
        String to = fullJID(recipient);
        String hash;
        try {
            hash = md5(file);
        } catch (IOException e) {
            throw new CollaborationException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        // sid names the bytestream in every later packet. The offer iq's own id, a separate value,
        // is the key in _offers.
        String sid = _session.nextId();
        InfoQuery iq = _session.createIQ(InfoQuery.SET, to, "si", SI_NS);
        StreamElement si = iq.getExtension(SI_NS);
        si.setAttributeValue("id", sid);
        si.setAttributeValue("profile", FILE_NS);
        si.setAttributeValue("mime-type", "application/octet-stream");
        StreamElement f = _session.createElement("file", FILE_NS);
        f.setAttributeValue("name", file.getName());
        f.setAttributeValue("size", String.valueOf(file.length()));
        f.setAttributeValue("hash", hash);
        si.add(f);
        // The feature-negotiation form offers a single stream-method option, whose value is the
        // in-band bytestream namespace.
        StreamElement feature = _session.createElement("feature", FEATURE_NS);
        StreamElement x = _session.createElement("x", XMPPConference.DATA_NS);
        x.setAttributeValue("type", "form");
        StreamElement field = _session.addElement(x, "field", null);
        field.setAttributeValue("var", "stream-method");
        field.setAttributeValue("type", "list-single");
        _session.addElement(_session.addElement(field, "option", null), "value", IBB_NS);
        feature.add(x);
        si.add(feature);
        // The offer is stored before the send, so an answer that arrives quickly still finds it.
        synchronized (_offers) {
            _offers.put(iq.getID(), new Object[] {to, sid, file, listener});
        }
        // send returns at once; the answer arrives later through handlePacket.
        _session.send(iq);
    }

    /** Sends the file of an accepted offer. */
    private void transfer(String to, String sid, File file, ContentStreamListener l) {
        InputStream in = null;
        try {
            // The open iq announces the same sid, the block size and iq as the carrier stanza.
            InfoQuery iq = _session.createIQ(InfoQuery.SET, to, "open", IBB_NS);
            iq.getExtension(IBB_NS).setAttributeValue("sid", sid);
            iq.getExtension(IBB_NS).setAttributeValue("block-size", String.valueOf(BLOCK_SIZE));
            iq.getExtension(IBB_NS).setAttributeValue("stanza", "iq");
            _session.request(iq);
            // From here on, any exception, from request or from file reading, ends in closed(1,
            // message).
            l.started();
            in = new FileInputStream(file);
            byte[] buf = new byte[BLOCK_SIZE];
            int seq = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                // Only n bytes are copied, so the last, shorter block does not carry stale bytes
                // from the previous read.
                byte[] block = new byte[n];
                System.arraycopy(buf, 0, block, 0, n);
                iq = _session.createIQ(InfoQuery.SET, to, "data", IBB_NS);
                StreamElement data = iq.getExtension(IBB_NS);
                data.setAttributeValue("sid", sid);
                data.setAttributeValue("seq", String.valueOf(seq));
                data.addText(java.util.Base64.getEncoder().encodeToString(block));
                _session.request(iq);
                // seq wraps at 16 bits: after 65535 the next block gets 0.
                seq = (seq + 1) & 0xffff;
            }
            iq = _session.createIQ(InfoQuery.SET, to, "close", IBB_NS);
            iq.getExtension(IBB_NS).setAttributeValue("sid", sid);
            _session.request(iq);
            l.closed(0, null);
        } catch (Exception e) {
            l.closed(1, e.getMessage());
        } finally {
            // The file is closed on success and on failure; an error while closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The key must match the one handlePacket builds from the packet's from address and sid.
     */
    void addStream(String sender, String sid, XMPPContentStream s) {
        synchronized (_streams) {
            _streams.put(sender + " " + sid, s);
        }
    }

    void removeStream(String sender, String sid) {
        synchronized (_streams) {
            _streams.remove(sender + " " + sid);
        }
    }

    public boolean handlePacket(Packet p) {
        // Any result or error iq is looked up by id. remove makes each offer answerable only once,
        // and an unknown id returns false so other handlers can take it.
        if (p.getType() == InfoQuery.RESULT || p.getType() == InfoQuery.ERROR) {
            Object[] offer;
            synchronized (_offers) {
                offer = (Object[]) _offers.remove(p.getID());
            }
            if (offer == null) {
                return false;
            }
            answered(p, offer);
            return true;
        }
        StreamElement si = p.getExtension(SI_NS);
        // Claimed only for set iqs with the file transfer profile, and only after initialize.
        if (si != null && FILE_NS.equals(si.getAttributeValue("profile"))
                && p.getType() == InfoQuery.SET && _listener != null) {
            offered(p, si);
            return true;
        }
        StreamElement ibb = p.getExtension(IBB_NS);
        // Every bytestream packet with a sender is claimed; a sid with no registered stream gets
        // an item-not-found answer.
        if (ibb != null && p.getFrom() != null) {
            XMPPContentStream s;
            synchronized (_streams) {
                s = (XMPPContentStream) _streams.get(p.getFrom().toString() + " "
                        + ibb.getAttributeValue("sid"));
            }
            if (s == null) {
                _session.sendAnswer(p, "item-not-found");
            } else {
                s.handle(p, ibb);
            }
            return true;
        }
        return false;
    }

    private void answered(Packet p, final Object[] offer) {
        final ContentStreamListener l = (ContentStreamListener) offer[3];
        // An error answer reports its text element if there is one, otherwise the error condition.
        if (p.getType() == InfoQuery.ERROR) {
            StreamElement error = p.getFirstElement("error");
            StreamElement text = (error == null) ? null : error.getFirstElement("text");
            l.closed(1, (text != null) ? text.getText() : XMPPSession.getErrorCondition(p));
            return;
        }
        StreamElement si = p.getExtension(SI_NS);
        StreamElement feature = (si == null) ? null : si.getExtension(FEATURE_NS);
        // A missing form or field counts as no match, just like any method other than in-band
        // bytestreams.
        String method = (feature == null) ? null : (String) XMPPConference.readForm(
                feature.getExtension(XMPPConference.DATA_NS)).get("stream-method");
        if (!IBB_NS.equals(method)) {
            l.closed(1, "No stream method in common");
            return;
        }
        // The transfer runs on its own thread so that the packet-handling thread is not blocked.
        new Thread("file to " + offer[0]) {
            public void run() {
                transfer((String) offer[0], (String) offer[1], (File) offer[2], l);
            }
        }.start();
    }

    private void offered(Packet p, StreamElement si) {
        List methods = new ArrayList();
        StreamElement feature = si.getExtension(FEATURE_NS);
        StreamElement x = (feature == null) ? null : feature.getExtension(XMPPConference.DATA_NS);
        if (x != null) {
            // Collects every option value of the stream-method field, in order.
            for (Iterator i = x.listElements("field").iterator(); i.hasNext(); ) {
                StreamElement f = (StreamElement) i.next();
                if ("stream-method".equals(f.getAttributeValue("var"))) {
                    for (Iterator j = f.listElements("option").iterator(); j.hasNext(); ) {
                        StreamElement v = ((StreamElement) j.next()).getFirstElement("value");
                        if (v != null) {
                            methods.add(v.getText());
                        }
                    }
                }
            }
        }
        StreamElement file = si.getExtension(FILE_NS);
        // size stays -1 when the file element or its size is missing or unparsable; the catch also
        // covers a null file element.
        long size = -1;
        try {
            size = Long.parseLong(file.getAttributeValue("size"));
        } catch (Exception e) {
            // no size: the integrity check fails
        }
        XMPPFileStreamingProfile profile = new XMPPFileStreamingProfile(
                (file == null) ? null : file.getAttributeValue("name"), size,
                (file == null) ? null : file.getAttributeValue("hash"));
        XMPPContentStream s = new XMPPContentStream(this, p, si.getAttributeValue("id"),
                (String[]) methods.toArray(new String[methods.size()]));
        // The listener gets the sender's bare address, while the stream keeps the offer packet and
        // its sid.
        _listener.onContentStream(XMPPSession.bare(p.getFrom().toString()), profile, s);
    }
}
