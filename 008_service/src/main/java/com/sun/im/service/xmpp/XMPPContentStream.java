/*
 * Holds one incoming file offer until the user accepts or rejects it, then receives its bytes over
 * an in-band bytestream. accept answers the offer with the chosen stream-method and registers this
 * stream with the streaming service, which passes each IBB open, data or close packet to handle.
 * Data blocks go to the profile, and end unregisters the stream, closes the profile and notifies
 * the listener. accept must come before handle, since handle uses the profile and listener it
 * sets.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ContentStream;
import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.ReceiverStreamingProfile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * An offered file (a stream initiation request) and, once accepted, its in-band bytestream.
 */
public class XMPPContentStream implements ContentStream {

    private XMPPStreamingService _service;
    private XMPPSession _session;
    private Packet _offer;
    private String _sender;
    private String _sid;
    private String[] _methods;
    private XMPPFileStreamingProfile _profile;
    private ContentStreamListener _listener;
    /**
     * Sequence number expected for the next data block; it starts at 0 and wraps after 65535 back
     * to 0.
     */
    private int _seq = 0;

    XMPPContentStream(XMPPStreamingService service, Packet offer, String sid, String[] methods) {
        _service = service;
        _session = service._session;
        _offer = offer;
        _sender = offer.getFrom().toString();
        _sid = sid;
        _methods = methods;
    }

    public String[] getSupportedMethods() {
        return _methods;
    }

    /** Only the in-band bytestream method is supported. */
    public void accept(String method, ReceiverStreamingProfile profile,
                       ContentStreamListener listener) throws CollaborationException {
        // Any other method is answered bad-request on the offer and refused before any state is
        // set, so no stream is registered.
        if (!XMPPStreamingService.IBB_NS.equals(method)) {
            _session.sendAnswer(_offer, "bad-request");
            throw new CollaborationException("Unsupported stream method " + method);
        }
        _profile = (XMPPFileStreamingProfile) profile;
        _listener = listener;
        // Registered before the result is sent, so an open arriving right after the answer finds
        // this stream.
        _service.addStream(_sender, _sid, this);
        InfoQuery a = _session.createIQ(InfoQuery.RESULT, _sender, "si",
                XMPPStreamingService.SI_NS);
        // The result reuses the offer's id so the sender can match it to its request.
        a.setID(_offer.getID());
        StreamElement feature = _session.createElement("feature",
                XMPPStreamingService.FEATURE_NS);
        Map values = new HashMap();
        values.put("stream-method", method);
        feature.add(XMPPConference.submitForm(_session, null, values));
        a.getExtension(XMPPStreamingService.SI_NS).add(feature);
        _session.send(a);
    }

    /** Declines the offer (forbidden, with the reason as text). */
    public void reject(String reason) throws CollaborationException {
        // Built with no target or payload, then addressed to the sender with the offer's id so it
        // answers that request.
        InfoQuery a = _session.createIQ(InfoQuery.ERROR, null, null, null);
        a.setID(_offer.getID());
        a.setTo(new JID(_sender));
        StreamElement e = _session.addElement(a, "error", null);
        e.setAttributeValue("type", "cancel");
        e.add(_session.createElement("forbidden", XMPPSession.STANZAS_NS));
        if (reason != null) {
            StreamElement text = _session.createElement("text", XMPPSession.STANZAS_NS);
            text.addText(reason);
            e.add(text);
        }
        _session.send(a);
    }

    /** An IBB open, data or close of this stream (event thread). */
    void handle(Packet iq, StreamElement ibb) {
        String name = ibb.getLocalName();
        try {
            if ("open".equals(name)) {
                _profile.open();
                _session.sendAnswer(iq, null);
                _listener.started();
            } else if ("data".equals(name)) {
                // A gap or a missing seq (parseInt of null throws) lands in the catch and ends the
                // stream with status 1.
                if (Integer.parseInt(ibb.getAttributeValue("seq")) != _seq) {
                    throw new IOException("Block " + ibb.getAttributeValue("seq")
                            + " out of order");
                }
                // The MIME decoder ignores line breaks inside the base64 text.
                _profile.write(java.util.Base64.getMimeDecoder().decode(ibb.getText()));
                // After block 65535 the mask gives (65535 + 1) & 0xffff = 0, the next expected
                // number.
                _seq = (_seq + 1) & 0xffff;
                _session.sendAnswer(iq, null);
            } else if ("close".equals(name)) {
                _session.sendAnswer(iq, null);
                end(0, null);
            }
        } catch (Exception e) {
            // Any failure, including from the profile or listener, is answered bad-request and
            // ends the stream with status 1 and the exception's message.
            _session.sendAnswer(iq, "bad-request");
            end(1, e.getMessage());
        }
    }

    private void end(int status, String reason) {
        // Unregistering first means later packets with this sid are no longer passed here.
        _service.removeStream(_sender, _sid);
        _profile.close();
        _listener.closed(status, reason);
    }
}
