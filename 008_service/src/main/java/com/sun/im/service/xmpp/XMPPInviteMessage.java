package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.InviteMessage;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * A received invitation to a room. Declining sends a muc#user decline through the room to the
 * inviter; accepting sends nothing, the inviter hears of it when the user enters the room.
 */
public class XMPPInviteMessage extends XMPPMessage implements InviteMessage {

    private XMPPSession _session;
    private String _room;

    /**
     * The packet's from is the room, so the inviter is set as originator in its place.
     */
    XMPPInviteMessage(XMPPSession session, org.jabberstudio.jso.Message p, String room,
                      String inviter, String reason) {
        super(session, p);
        _session = session;
        _room = room;
        setOriginator(inviter);
        // The reason becomes the text only when the packet brought no parts of its own.
        if (getParts().length == 0 && reason != null) {
            XMPPMessagePart part = new XMPPMessagePart();
            try {
                part.setContent(reason);
                addPart(part);
            } catch (CollaborationException e) {
                XMPPSessionProvider.debug(e.getMessage());
            }
        }
    }

    public void rsvp(boolean accept) throws CollaborationException {
        if (accept) {
            return;
        }
        Packet p = _session.createPacket("message");
        // The decline goes to the room, which passes it on to the inviter named in "to".
        p.setTo(new JID(_room));
        StreamElement x = _session.createElement("x", XMPPConferenceService.MUC_USER_NS);
        _session.addElement(x, "decline", null).setAttributeValue("to", getOriginator());
        p.add(x);
        _session.send(p);
    }
}
