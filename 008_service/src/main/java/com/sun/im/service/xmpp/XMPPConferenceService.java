/*
 * Tracks the conference rooms a session has joined and routes presence and message packets from
 * them to the matching XMPPConference, after first checking messages for invitations and declines.
 * The first service built for a session registers itself as packet handler; later ones (when
 * session._conference is set) share its room map, pending-invitation map and service list by
 * reference, so rooms they put are routed by the first. Rooms are made with a server-generated
 * unique name or a given public name, and are looked up locally before a disco#info query goes to
 * the server. Pending invitation answers are kept per "room invitee" key until one decline or rsvp
 * call consumes them.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.ConflictException;
import com.sun.im.service.InviteMessageStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * Conference rooms on the server's XEP-0045 service (multi-user chat). The user's nick in a room
 * is his bare JID. Invitations are direct (XEP-0249: a message with jabber:x:conference and the
 * invitation text as an iim:message); a declined one comes back as a muc#user decline from the
 * room, an accepted one as the invitee's entering. Packets of a room go to the Conference that
 * joined it. The services of conference sessions share the session's service's rooms, and its
 * invitations go to all their listeners.
 */
public class XMPPConferenceService implements ConferenceService, XMPPPacketHandler {

    static final String MUC_NS = "http://jabber.org/protocol/muc";
    static final String MUC_USER_NS = MUC_NS + "#user";
    static final String MUC_ADMIN_NS = MUC_NS + "#admin";
    static final String MUC_OWNER_NS = MUC_NS + "#owner";
    static final String MUC_UNIQUE_NS = MUC_NS + "#unique";
    static final String CONFERENCE_NS = "jabber:x:conference";

    XMPPSession _session;
    private ConferenceServiceListener _listener;
    /** The joined rooms by address. */
    private Map _rooms = new HashMap();
    /** InviteMessageStatusListeners by "room invitee". */
    private Map _invites = new HashMap();
    /** This and the services of the conference sessions. */
    private List _services = new ArrayList();

    public XMPPConferenceService(XMPPSession session) {
        _session = session;
        XMPPConferenceService main = session._conference;
        // Only the first service of a session registers for packets; a later one adopts the
        // first's collections, and adds itself under the lock because handleInvite iterates the
        // shared list.
        if (main == null) {
            _services.add(this);
            session.addPacketHandler("presence", null, this);
            session.addPacketHandler("message", null, this);
        } else {
            _rooms = main._rooms;
            _invites = main._invites;
            _services = main._services;
            synchronized (_services) {
                _services.add(this);
            }
        }
    }

    /**
     * handleInvite collects this listener, so while it is null this service receives no
     * invitations.
     */
    public void initialize(ConferenceServiceListener listener) throws CollaborationException {
        _listener = listener;
    }

    /** The multi-user chat service of the server. */
    String getService() throws CollaborationException {
        String s = _session.findService(MUC_NS);
        if (s == null) {
            throw new CollaborationException("No conference service at " + _session.getDomain());
        }
        return s;
    }

    public Conference setupConference(ConferenceListener listener, int access)
            throws CollaborationException {
        String service = getService();
        // Asks the service for a unique room name and appends "@" and the service, so a reply text
        // abc gives abc@service; the third argument is false here and true for public rooms.
        Packet r = _session.request(_session.createIQ(InfoQuery.GET, service, "unique",
                MUC_UNIQUE_NS));
        XMPPConference c = new XMPPConference(this,
                r.getExtension(MUC_UNIQUE_NS).getText() + "@" + service, false);
        c.create(listener, access, null);
        return c;
    }

    public Conference setupPublicConference(String name, ConferenceListener listener, int access)
            throws CollaborationException {
        // A name without '@' is taken as a room on the server's service, so "team" becomes "team@"
        // plus the service address; bare drops any resource so the name matches the keys of
        // _rooms.
        String room = (name.indexOf('@') < 0) ? name + "@" + getService() : name;
        room = XMPPSession.bare(room);
        // The existence check asks the server too, so a room not joined here but present on the
        // server also conflicts.
        if (getPublicConference(room) != null) {
            throw new ConflictException(room + " exists");
        }
        XMPPConference c = new XMPPConference(this, room, true);
        c.create(listener, access, name);
        return c;
    }

    public Conference getPublicConference(String destination) throws CollaborationException {
        String room = XMPPSession.bare((destination.indexOf('@') < 0)
                ? destination + "@" + getService() : destination);
        XMPPConference c = getRoom(room);
        if (c != null) {
            return c;
        }
        // The room is not joined here, so a disco#info query decides: item-not-found yields null,
        // any other error is thrown, and a result builds the Conference from the returned info.
        Packet r = _session.sendAndWait(_session.createIQ(InfoQuery.GET, room, "query",
                XMPPSession.DISCO_INFO_NS));
        if (r.getType() == InfoQuery.ERROR) {
            if ("item-not-found".equals(XMPPSession.getErrorCondition(r))) {
                return null;
            }
            throw XMPPSession.toException(r);
        }
        return new XMPPConference(this, room, r.getExtension(XMPPSession.DISCO_INFO_NS));
    }

    /**
     * The listed (public) rooms of the service on which the user has at least that privilege.
     */
    public Conference[] listConference(int access) throws CollaborationException {
        List l = new ArrayList();
        // Each listed item costs a getPublicConference call, so one disco#info round trip per room
        // not already joined; items that come back null are skipped.
        for (Iterator i = _session.discoItems(getService()).iterator(); i.hasNext(); ) {
            Conference c = getPublicConference((String) i.next());
            if (c != null && c.getPrivilege() >= access) {
                l.add(c);
            }
        }
        return (Conference[]) l.toArray(new Conference[l.size()]);
    }

    // ---- rooms and invitations

    XMPPConference getRoom(String room) {
        synchronized (_rooms) {
            return (XMPPConference) _rooms.get(room);
        }
    }

    void putRoom(XMPPConference c) {
        synchronized (_rooms) {
            _rooms.put(c.getDestination(), c);
        }
    }

    void removeRoom(XMPPConference c) {
        synchronized (_rooms) {
            // Removes only when the mapped entry is this very conference, so an old conference
            // leaving cannot drop a newer one registered at the same address.
            if (_rooms.get(c.getDestination()) == c) {
                _rooms.remove(c.getDestination());
            }
        }
    }

    /** The full JID of a user in one of the joined rooms; null when none is known. */
    String findOccupant(String uid) {
        Object[] rooms;
        synchronized (_rooms) {
            // Values are copied under the lock and searched outside it, so getOccupantJID calls do
            // not hold _rooms; the first room that knows uid wins, in HashMap order.
            rooms = _rooms.values().toArray();
        }
        for (int i = 0; i < rooms.length; i++) {
            String jid = ((XMPPConference) rooms[i]).getOccupantJID(uid);
            if (jid != null) {
                return jid;
            }
        }
        return null;
    }

    void expectRsvp(String room, String uid, InviteMessageStatusListener l) {
        synchronized (_invites) {
            // A second invitation of the same invitee to the same room replaces the earlier
            // listener.
            _invites.put(room + " " + uid, l);
        }
    }

    /** Tells the inviter of uid to the room the answer, once. */
    boolean rsvp(String room, String uid, boolean accepted) {
        InviteMessageStatusListener l;
        synchronized (_invites) {
            // Removing under the lock makes the answer one-shot: a later decline or entering for
            // the same key finds nothing and returns false; the listener is called outside the
            // lock.
            l = (InviteMessageStatusListener) _invites.remove(room + " " + uid);
        }
        if (l != null) {
            l.onRsvp(uid, accepted);
        }
        return l != null;
    }

    public boolean handlePacket(Packet p) {
        // A packet without a sender cannot be matched to a room and is left to other handlers.
        if (p.getFrom() == null) {
            return false;
        }
        // Rooms are keyed by bare address, so occupant packets from room@service/nick reach their
        // room.
        String from = XMPPSession.bare(p.getFrom().toString());
        if (p instanceof org.jabberstudio.jso.Message) {
            StreamElement invite = p.getExtension(CONFERENCE_NS);
            // Error bounces of an invitation fall through to room routing instead of being offered
            // as new invitations.
            if (invite != null && !"error".equals(p.getAttributeValue("type"))) {
                return handleInvite((org.jabberstudio.jso.Message) p, invite);
            }
            StreamElement x = p.getExtension(MUC_USER_NS);
            StreamElement decline = (x == null) ? null : x.getFirstElement("decline");
            // A decline is consumed only when an invitation of that invitee to this room is
            // pending; otherwise the message goes on to the room's own handling.
            if (decline != null && decline.getAttributeValue("from") != null
                    && rsvp(from, XMPPSession.bare(decline.getAttributeValue("from")), false)) {
                return true;
            }
        }
        XMPPConference c = getRoom(from);
        if (c == null) {
            return false;
        }
        // Only presence and message are registered, so any packet that is not a Presence is a
        // Message.
        if (p instanceof org.jabberstudio.jso.Presence) {
            c.handlePresence(p);
        } else {
            c.handleMessage((org.jabberstudio.jso.Message) p);
        }
        return true;
    }

    private boolean handleInvite(org.jabberstudio.jso.Message p, StreamElement invite) {
        // Listeners are gathered under the lock and called after it, so other threads adding
        // services are not held up while onInvite runs.
        List listeners = new ArrayList();
        synchronized (_services) {
            for (Iterator i = _services.iterator(); i.hasNext(); ) {
                ConferenceServiceListener l = ((XMPPConferenceService) i.next())._listener;
                if (l != null) {
                    listeners.add(l);
                }
            }
        }
        // With no listener on any service the invitation is left unhandled by returning false.
        if (listeners.isEmpty()) {
            return false;
        }
        String room = XMPPSession.bare(invite.getAttributeValue("jid"));
        // A direct invitation comes from the inviter himself; in a mediated one the sender is the
        // room, so the from of the muc#user invite is used instead.
        String inviter = p.getFrom().toString();
        StreamElement x = p.getExtension(MUC_USER_NS);
        if (x != null && x.getFirstElement("invite") != null
                && x.getFirstElement("invite").getAttributeValue("from") != null) {
            // mediated, through the room
            inviter = x.getFirstElement("invite").getAttributeValue("from");
        }
        XMPPInviteMessage m = new XMPPInviteMessage(_session, p, room, inviter,
                invite.getAttributeValue("reason"));
        Conference c = null;
        // A failed lookup is only logged: the invitation is still delivered, with a new
        // XMPPConference for the room, as it is when the room is not found.
        try {
            c = getPublicConference(room);
        } catch (CollaborationException e) {
            XMPPSessionProvider.debug(room + ": " + e.getMessage());
        }
        if (c == null) {
            c = new XMPPConference(this, room, false);
        }
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            ((ConferenceServiceListener) i.next()).onInvite(c, m);
        }
        return true;
    }
}
