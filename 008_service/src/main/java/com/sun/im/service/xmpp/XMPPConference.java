/*
 * Represents one multi-user chat room through the session and conference service it shares.
 * Several objects may stand for one room address; the one registered with the service by enter is
 * the joined room, and joined() routes listener, occupant and privilege calls to it. The event
 * thread feeds handlePresence and handleMessage, which keep the occupant map by nick and turn
 * stanzas into listener events. Configuration goes through owner data forms, with reads cached in
 * _config and the name, properties and default privilege held locally until save; privileges are
 * read and written as admin affiliation lists.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConflictException;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;

/**
 * A room of the multi-user chat service (XEP-0045).
 * <p>
 * Privileges are affiliations: 16 owner (or admin), 4 member, 2 none, 1 outcast. A user of no
 * affiliation has the room's default privilege: 1 in a members-only room, 2 in a moderated room
 * (he enters as a visitor and cannot speak), 4 otherwise.
 * <p>
 * Events: the occupants' presence gives 99 (there when the user entered), 12 (entered) and 11
 * (left); chat states (XEP-0085) in groupchat 9 (composing) and 10 (stopped); a moderator's
 * room presence carries &lt;x xmlns='iim:moderation'/&gt;, which gives 32 and, when dropped,
 * 33; 20 when the user's own privilege changes, 30 when the room is destroyed.
 * <p>
 * Moderation: a question goes privately to the occupants who moderate, with
 * &lt;x xmlns='iim:moderation' status='32'/&gt;; the moderator answers its sender the same way
 * (34, 36, 38, 40, with a reason), and an approved question (36) also goes to the room with the
 * asker as its originator.
 */
public class XMPPConference implements Conference {

    /**
     * The client's own extension namespace, carried as an x child of room presence (moderator
     * flag) and of messages (moderated questions and answers).
     */
    static final String MODERATION_NS = "iim:moderation";
    static final String CHATSTATES_NS = "http://jabber.org/protocol/chatstates";
    static final String DATA_NS = "jabber:x:data";
    static final String CONFIG_FORM = "http://jabber.org/protocol/muc#roomconfig";

    /**
     * The default privilege is stored in the room through these three fields; see defaults and
     * toDefaultPrivilege.
     */
    static final String MEMBERSONLY = "muc#roomconfig_membersonly";
    static final String MODERATED = "muc#roomconfig_moderatedroom";
    static final String MEMBERS_BY_DEFAULT = "members_by_default";

    private XMPPConferenceService _service;
    private XMPPSession _session;
    private String _room;
    private boolean _public;
    private String _name;
    /**
     * 0 means not known yet; filled by readInfo, create or getDefaultPrivilege and written back by
     * save.
     */
    private int _default = 0;
    /**
     * Cached owner form, field to first value; null until read and again after each configure, so
     * the next read fetches it anew.
     */
    private Map _config;
    /**
     * Changes waiting for save; a name here hides the server's value in getProperty.
     */
    private Map _properties = new LinkedHashMap();
    /**
     * fire and handleMessage read it once into a local, since exit may null it from another
     * thread.
     */
    private ConferenceListener _listener;
    /** Occupants by nick, while joined. */
    private Map _occupants = new LinkedHashMap();
    /**
     * _present turns true when the user's own entry presence is handled; _leaving turns true in
     * exit so joined() stops counting the room before the server confirms.
     */
    private volatile boolean _present = false;
    private volatile boolean _leaving = false;
    /** The user's own role from the room's answer to his entry, before its presence is handled. */
    private volatile String _role;

    /**
     * jid is the real JID, null when the room hides it; affiliation and role are the room's last
     * values; moderating follows the MODERATION_NS flag in his presence.
     */
    static class Occupant {
        String jid;
        String affiliation;
        String role;
        boolean moderating;

        /**
         * The id used in events and lists: XMPPSession.bare of the real JID when known, else the
         * nick.
         */
        String uid(String nick) {
            return (jid == null) ? nick : XMPPSession.bare(jid);
        }
    }

    /**
     * The session comes from the service, so a room and its service share one stream.
     */
    XMPPConference(XMPPConferenceService service, String room, boolean isPublic) {
        _service = service;
        _session = service._session;
        _room = room;
        _public = isPublic;
    }

    /** A room as its disco#info describes it. */
    XMPPConference(XMPPConferenceService service, String room, StreamElement info) {
        this(service, room, false);
        readInfo(info);
    }

    /**
     * Takes properties from disco#info features: public from muc_public, the name from the
     * identity only when none is set and it isn't empty, and the default privilege from fields
     * built for toDefaultPrivilege. Example: muc_moderated alone gives MODERATED "1" with no
     * members-by-default field, so 2; muc_membersonly gives 1 whatever else; neither gives 4.
     */
    private void readInfo(StreamElement info) {
        List features = new ArrayList();
        for (Iterator i = info.listElements("feature").iterator(); i.hasNext(); ) {
            features.add(((StreamElement) i.next()).getAttributeValue("var"));
        }
        _public = features.contains("muc_public");
        StreamElement id = info.getFirstElement("identity");
        if (_name == null && id != null && id.getAttributeValue("name") != null
                && id.getAttributeValue("name").length() > 0) {
            _name = id.getAttributeValue("name");
        }
        Map config = new HashMap();
        config.put(MEMBERSONLY, features.contains("muc_membersonly") ? "1" : "0");
        config.put(MODERATED, features.contains("muc_moderated") ? "1" : "0");
        _default = toDefaultPrivilege(config);
    }

    // ---- rules

    /** The privilege of an affiliation, else of a role; 0 for neither. */
    static int toPrivilege(String affiliation, String role) {
        if ("owner".equals(affiliation) || "admin".equals(affiliation)) {
            return 16;
        } else if ("member".equals(affiliation)) {
            return 4;
        } else if ("outcast".equals(affiliation)) {
            return 1;
        } else if ("visitor".equals(role)) {
            return 2;
        } else if ("participant".equals(role) || "moderator".equals(role)) {
            return 4;
        }
        return 0;
    }

    /**
     * Thresholds, not exact values: 8 gives "member", 3 "none", 0 "outcast"; 16 and above map to
     * "owner", never "admin".
     */
    static String toAffiliation(int privilege) {
        return (privilege >= 16) ? "owner" : (privilege >= 4) ? "member"
                : (privilege >= 2) ? "none" : "outcast";
    }

    /** The room configuration fields of a default privilege. */
    static Map defaults(int privilege) {
        Map m = new LinkedHashMap();
        m.put(MEMBERSONLY, (privilege <= 1) ? "1" : "0");
        m.put(MODERATED, (privilege == 2) ? "1" : "0");
        m.put(MEMBERS_BY_DEFAULT, (privilege == 2) ? "0" : "1");
        return m;
    }

    /**
     * Members-only wins over moderation; a moderated room whose newcomers are members anyway
     * counts as 4. Missing fields count as not "1".
     */
    static int toDefaultPrivilege(Map config) {
        if ("1".equals(config.get(MEMBERSONLY))) {
            return 1;
        } else if ("1".equals(config.get(MODERATED))
                && !"1".equals(config.get(MEMBERS_BY_DEFAULT))) {
            return 2;
        }
        return 4;
    }

    /** The event of a chat state: 9 composing, 10 any other. */
    static int typingEvent(String state) {
        // Any other state, such as "paused" or "active", stops typing.
        return "composing".equals(state) ? ConferenceEventHelper.TYPING_ON
                : ConferenceEventHelper.TYPING_OFF;
    }

    /** Field name to first value of a data form (XEP-0004). */
    static Map readForm(StreamElement x) {
        Map m = new LinkedHashMap();
        if (x != null) {
            for (Iterator i = x.listElements("field").iterator(); i.hasNext(); ) {
                StreamElement f = (StreamElement) i.next();
                StreamElement v = f.getFirstElement("value");
                if (f.getAttributeValue("var") != null) {
                    m.put(f.getAttributeValue("var"), (v == null) ? "" : v.getText());
                }
            }
        }
        return m;
    }

    /** A submitted data form of that type with the values (null ones left out). */
    static StreamElement submitForm(XMPPSession s, String formType, Map values) {
        StreamElement x = s.createElement("x", DATA_NS);
        x.setAttributeValue("type", "submit");
        Map m = new LinkedHashMap();
        m.put("FORM_TYPE", formType);
        m.putAll(values);
        for (Iterator i = m.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            if (e.getValue() != null) {
                StreamElement f = s.addElement(x, "field", null);
                f.setAttributeValue("var", (String) e.getKey());
                s.addElement(f, "value", (String) e.getValue());
            }
        }
        return x;
    }

    /**
     * True when any status child has that code; a null extension gives false. Used with 201 (room
     * created) and 110 (own presence).
     */
    static boolean hasStatus(StreamElement x, String code) {
        if (x != null) {
            for (Iterator i = x.listElements("status").iterator(); i.hasNext(); ) {
                if (code.equals(((StreamElement) i.next()).getAttributeValue("code"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- entering and leaving

    private String nick() {
        // The nick is the user's bare JID, so his occupant address is room + "/" + that JID, and
        // his occupant map key equals nick().
        return XMPPSession.bare(_session.getJID().toString());
    }

    /** The joined room of this address (this or another object); null when not joined. */
    private XMPPConference joined() {
        XMPPConference j = _service.getRoom(_room);
        return (j == null || j._leaving) ? null : j;
    }

    private XMPPConference mustBeJoined() throws CollaborationException {
        XMPPConference j = joined();
        if (j == null) {
            throw new CollaborationException("Not in " + _room);
        }
        return j;
    }

    /** Creates the room: joins it (a new room) and configures it. */
    void create(ConferenceListener listener, int access, String name)
            throws CollaborationException {
        _listener = listener;
        Packet r = enter();
        if (!hasStatus(r.getExtension(XMPPConferenceService.MUC_USER_NS), "201")) {
            exit();
            throw new ConflictException(_room + " exists");
        }
        Map config = defaults(access);
        config.put("muc#roomconfig_roomname", name);
        config.put("muc#roomconfig_persistentroom", _public ? "1" : "0");
        config.put("muc#roomconfig_publicroom", _public ? "1" : "0");
        config.put("muc#roomconfig_whois", "anyone");
        try {
            configure(config);
        } catch (CollaborationException e) {
            exit();
            throw e;
        }
        _name = name;
        // Example: access 2 gives moderated 1 and members_by_default 0, so _default is 2.
        _default = toDefaultPrivilege(config);
        if (listener == null) {
            exit();
        }
    }

    /** Sends the presence that enters the room; returns the room's answer. */
    private Packet enter() throws CollaborationException {
        synchronized (_occupants) {
            _occupants.clear();
        }
        _present = false;
        _leaving = false;
        _service.putRoom(this);
        Packet p = _session.createPacket("presence");
        p.setTo(new JID(_room + "/" + nick()));
        p.setID(_session.nextId());
        p.add(_session.createElement("x", XMPPConferenceService.MUC_NS));
        final Packet r;
        try {
            r = _session.sendAndWait(p);
        } catch (CollaborationException e) {
            _service.removeRoom(this);
            throw e;
        }
        if ("error".equals(r.getAttributeValue("type"))) {
            _service.removeRoom(this);
            throw XMPPSession.toException(r);
        }
        StreamElement x = r.getExtension(XMPPConferenceService.MUC_USER_NS);
        StreamElement item = (x == null) ? null : x.getFirstElement("item");
        // Kept for moderate(), which may run before the answer reaches handlePresence.
        _role = (item == null) ? null : item.getAttributeValue("role");
        // after the presence of the occupants, which came before it
        _session.invokeLater(new Runnable() {
            public void run() {
                handlePresence(r);
            }
        });
        return r;
    }

    /** Leaves; the room is forgotten when the server confirms. */
    private void exit() {
        _leaving = true;
        _listener = null;
        Packet p = _session.createPacket("presence");
        p.setTo(new JID(_room + "/" + nick()));
        p.setAttributeValue("type", "unavailable");
        try {
            _session.send(p);
        } catch (CollaborationException e) {
            _service.removeRoom(this);
        }
    }

    /**
     * When already joined, possibly through another object, only that object's listener is
     * replaced and no presence is sent.
     */
    public void join(ConferenceListener listener) throws CollaborationException {
        XMPPConference j = joined();
        if (j != null) {
            j._listener = listener;
            return;
        }
        _listener = listener;
        enter();
    }

    public void leave() {
        XMPPConference j = joined();
        if (j != null) {
            j.exit();
        }
    }

    /** Destroys the room. */
    public void close() throws CollaborationException {
        InfoQuery iq = _session.createIQ(InfoQuery.SET, _room, "query",
                XMPPConferenceService.MUC_OWNER_NS);
        _session.addElement(iq.getExtension(XMPPConferenceService.MUC_OWNER_NS), "destroy", null);
        _session.request(iq);
    }

    // ---- incoming packets (event thread)

    private void fire(int code, String uid) {
        ConferenceListener l = _listener;
        if (l != null) {
            l.onEvent(ConferenceEventHelper.toXML(_room, uid, code));
        }
    }

    /**
     * Presence from the bare room address is ignored, an error goes to onError, unavailable
     * removes the occupant, anything else adds or updates him and fires events. self holds with
     * status 110 or the user's own nick.
     */
    void handlePresence(Packet p) {
        String nick = p.getFrom().getResource();
        if (nick == null) {
            return;
        }
        String type = p.getAttributeValue("type");
        if ("error".equals(type)) {
            if (_listener != null) {
                _listener.onError(XMPPSession.toException(p));
            }
            return;
        }
        StreamElement x = p.getExtension(XMPPConferenceService.MUC_USER_NS);
        StreamElement item = (x == null) ? null : x.getFirstElement("item");
        boolean self = hasStatus(x, "110") || nick.equals(nick());
        Occupant o;
        synchronized (_occupants) {
            o = (Occupant) _occupants.get(nick);
        }
        if ("unavailable".equals(type)) {
            // A destroy child means the whole room is gone: it is deregistered and 30 fires with
            // the user's own id, whichever occupant sent it.
            if (x != null && x.getFirstElement("destroy") != null) {
                _service.removeRoom(this);
                fire(30, nick());
                return;
            }
            // An own unavailable presence while not present belongs to an earlier stay and must
            // not tear down a fresh entry.
            if (self && !_present) {
                return; // an earlier leaving
            }
            synchronized (_occupants) {
                _occupants.remove(nick);
            }
            if (self) {
                _service.removeRoom(this);
            }
            String uid = (o != null) ? o.uid(nick) : nick;
            // A moderator leaving fires 33, then 11.
            if (o != null && o.moderating) {
                fire(ConferenceEventHelper.MODERATION_OFF, uid);
            }
            fire(ConferenceEventHelper.LEFT, uid);
            return;
        }
        boolean isNew = (o == null);
        if (isNew) {
            o = new Occupant();
            synchronized (_occupants) {
                _occupants.put(nick, o);
            }
        }
        // The privilege before the update is kept to spot a change of the user's own privilege.
        int before = toPrivilege(o.affiliation, o.role);
        if (item != null) {
            // A presence without a jid keeps the known one, but affiliation and role are always
            // replaced from the item.
            if (item.getAttributeValue("jid") != null) {
                o.jid = item.getAttributeValue("jid");
            }
            o.affiliation = item.getAttributeValue("affiliation");
            o.role = item.getAttributeValue("role");
        }
        String uid = o.uid(nick);
        // The user's first own presence fires 12; a new other occupant fires 12 when the user is
        // already in, or 99 when part of the list sent on entry, and goes to the service's rsvp
        // with true; a known occupant fires nothing, except 20 when the user's own privilege
        // changed.
        if (self && !_present) {
            _present = true;
            fire(ConferenceEventHelper.JOINED, uid);
        } else if (isNew) {
            fire(_present ? ConferenceEventHelper.JOINED : ConferenceEventHelper.PRESENT, uid);
            _service.rsvp(_room, uid, true);
        } else if (self && toPrivilege(o.affiliation, o.role) != before) {
            fire(20, uid);
        }
        // A presence without the flag clears it, so a moderator's plain presence update also fires
        // 33.
        boolean moderating = p.getExtension(MODERATION_NS) != null;
        if (moderating != o.moderating) {
            o.moderating = moderating;
            fire(moderating ? ConferenceEventHelper.MODERATION_ON
                    : ConferenceEventHelper.MODERATION_OFF, uid);
        }
    }

    /**
     * Without a listener nothing is done, errors included; messages from the room itself (no nick)
     * are dropped. The originator is the sender's real JID when known, else his uid.
     */
    void handleMessage(org.jabberstudio.jso.Message p) {
        ConferenceListener l = _listener;
        String nick = p.getFrom().getResource();
        if (l == null) {
            return;
        }
        if ("error".equals(p.getAttributeValue("type"))) {
            l.onError(XMPPSession.toException(p));
            return;
        }
        if (nick == null) {
            return; // the room's notices
        }
        boolean groupchat = "groupchat".equals(p.getAttributeValue("type"));
        XMPPMessage m = new XMPPMessage(_session, p);
        Occupant o;
        synchronized (_occupants) {
            o = (Occupant) _occupants.get(nick);
        }
        String uid = (o == null) ? nick : o.uid(nick);
        m.setOriginator((o == null || o.jid == null) ? uid : o.jid);
        // A status that is not a number drops the message. In groupchat it is an approved
        // question, shown as from its originator attribute (the asker) when present; sent
        // privately it is a question (32) or a moderator's answer, passed on with status and
        // reason.
        StreamElement mod = p.getExtension(MODERATION_NS);
        if (mod != null) {
            int status;
            try {
                status = Integer.parseInt(mod.getAttributeValue("status"));
            } catch (NumberFormatException e) {
                return;
            }
            if (groupchat) {
                if (mod.getAttributeValue("originator") != null) {
                    m.setOriginator(mod.getAttributeValue("originator"));
                }
                l.onModeratedMessageAdded(m);
            } else {
                l.onModeratedMessageStatus(m, status, mod.getAttributeValue("reason"));
            }
        } else if (groupchat && m.getParts().length > 0) {
            l.onMessageAdded(m);
        } else if (groupchat && p.getExtension(CHATSTATES_NS) != null) {
            fire(typingEvent(p.getExtension(CHATSTATES_NS).getLocalName()), uid);
        }
    }

    /** The full JID of the occupant uid, if known. */
    String getOccupantJID(String uid) {
        synchronized (_occupants) {
            for (Iterator i = _occupants.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                Occupant o = (Occupant) e.getValue();
                if (o.jid != null && o.uid((String) e.getKey()).equals(uid)) {
                    return o.jid;
                }
            }
        }
        return null;
    }

    /**
     * Inverse of Occupant.uid: the nick of the first occupant with that uid, or null.
     */
    private String nickOf(String uid) {
        synchronized (_occupants) {
            for (Iterator i = _occupants.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry) i.next();
                if (((Occupant) e.getValue()).uid((String) e.getKey()).equals(uid)) {
                    return (String) e.getKey();
                }
            }
        }
        return null;
    }

    // ---- Conference

    public String getDestination() {
        return _room;
    }

    public String getDisplayName() {
        return (_name != null) ? _name : new JID(_room).getNode();
    }

    public void setDisplayName(String name) {
        _name = name;
    }

    public boolean isPublic() {
        return _public;
    }

    /**
     * Pending properties go with the name and, when known, the default privilege's fields, which
     * override same-named properties. A null name sends no name field. They are cleared only after
     * the request succeeds, so a failed save keeps them.
     */
    public void save() throws CollaborationException {
        Map values = new LinkedHashMap(_properties);
        values.put("muc#roomconfig_roomname", _name);
        if (_default != 0) {
            values.putAll(defaults(_default));
        }
        configure(values);
        _properties.clear();
    }

    /**
     * Fetched once from the owner namespace; only owners may read it, so others get the request's
     * exception.
     */
    private Map config() throws CollaborationException {
        if (_config == null) {
            Packet r = _session.request(_session.createIQ(InfoQuery.GET, _room, "query",
                    XMPPConferenceService.MUC_OWNER_NS));
            _config = readForm(r.getExtension(XMPPConferenceService.MUC_OWNER_NS)
                    .getExtension(DATA_NS));
        }
        return _config;
    }

    /**
     * The cache is dropped after the request so the next read sees the new values.
     */
    private void configure(Map values) throws CollaborationException {
        InfoQuery iq = _session.createIQ(InfoQuery.SET, _room, "query",
                XMPPConferenceService.MUC_OWNER_NS);
        iq.getExtension(XMPPConferenceService.MUC_OWNER_NS).add(
                submitForm(_session, CONFIG_FORM, values));
        _session.request(iq);
        _config = null;
    }

    /** The users in the room. */
    public Collection getParticipants() throws CollaborationException {
        List l = new ArrayList();
        XMPPConference j = joined();
        if (j != null) {
            synchronized (j._occupants) {
                for (Iterator i = j._occupants.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry e = (Map.Entry) i.next();
                    l.add(((Occupant) e.getValue()).uid((String) e.getKey()));
                }
            }
            return l;
        }
        for (Iterator i = _session.discoItems(_room).iterator(); i.hasNext(); ) {
            l.add(new JID((String) i.next()).getResource());
        }
        return l;
    }

    /**
     * Sources in turn: the user's occupant entry when it gives above 0, the affiliation lists
     * keyed by bare JID (equal to nick()), then the room default. A visitor in a moderated room
     * has affiliation none and role visitor, so 2 from the first.
     */
    public int getPrivilege() throws CollaborationException {
        XMPPConference j = joined();
        Occupant o = null;
        if (j != null) {
            synchronized (j._occupants) {
                o = (Occupant) j._occupants.get(nick());
            }
        }
        if (o != null && toPrivilege(o.affiliation, o.role) > 0) {
            return toPrivilege(o.affiliation, o.role);
        }
        try {
            Integer p = (Integer) listPrivileges().get(nick());
            if (p != null) {
                return p.intValue();
            }
        } catch (CollaborationException e) {
            // only members and up may list them
        }
        return getDefaultPrivilege();
    }

    public boolean hasPrivilege(int privilege) throws CollaborationException {
        return getPrivilege() >= privilege;
    }

    /**
     * Owners read it from the configuration form; for others the request fails and disco#info is
     * read, which also refreshes the public flag and, if unset, the name.
     */
    public int getDefaultPrivilege() throws CollaborationException {
        if (_default == 0) {
            try {
                _default = toDefaultPrivilege(config());
            } catch (CollaborationException e) {
                readInfo(_session.discoInfo(_room));
            }
        }
        return _default;
    }

    /** Stored by save(). */
    public void setDefaultPrivilege(int privilege) throws CollaborationException {
        _default = privilege;
    }

    /** The users of an affiliation other than none, by their privilege. */
    public Map listPrivileges() throws CollaborationException {
        Map m = new HashMap();
        String[] a = {"outcast", "member", "admin", "owner"};
        for (int i = 0; i < a.length; i++) {
            InfoQuery iq = _session.createIQ(InfoQuery.GET, _room, "query",
                    XMPPConferenceService.MUC_ADMIN_NS);
            _session.addElement(iq.getExtension(XMPPConferenceService.MUC_ADMIN_NS), "item", null)
                    .setAttributeValue("affiliation", a[i]);
            StreamElement q = _session.request(iq).getExtension(XMPPConferenceService.MUC_ADMIN_NS);
            for (Iterator j = q.listElements("item").iterator(); j.hasNext(); ) {
                m.put(XMPPSession.bare(((StreamElement) j.next()).getAttributeValue("jid")),
                        new Integer(toPrivilege(a[i], null)));
            }
        }
        return m;
    }

    /** Gives each user of the map his privilege; users left out of it lose theirs. */
    public void setPrivileges(Map privileges) throws CollaborationException {
        Map current = listPrivileges();
        Map affiliations = new LinkedHashMap();
        for (Iterator i = current.keySet().iterator(); i.hasNext(); ) {
            Object uid = i.next();
            if (!privileges.containsKey(uid)) {
                affiliations.put(uid, "none");
            }
        }
        for (Iterator i = privileges.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            if (!e.getValue().equals(current.get(e.getKey()))) {
                affiliations.put(e.getKey(), toAffiliation(((Integer) e.getValue()).intValue()));
            }
        }
        setAffiliations(affiliations);
    }

    /**
     * One request for all users, one item each with the bare JID; an empty map sends nothing.
     */
    private void setAffiliations(Map affiliations) throws CollaborationException {
        if (affiliations.isEmpty()) {
            return;
        }
        InfoQuery iq = _session.createIQ(InfoQuery.SET, _room, "query",
                XMPPConferenceService.MUC_ADMIN_NS);
        for (Iterator i = affiliations.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            StreamElement item = _session.addElement(
                    iq.getExtension(XMPPConferenceService.MUC_ADMIN_NS), "item", null);
            item.setAttributeValue("jid", XMPPSession.bare((String) e.getKey()));
            item.setAttributeValue("affiliation", (String) e.getValue());
        }
        _session.request(iq);
    }

    /**
     * A pending value wins, even null; otherwise the server's configuration, null when it can't be
     * read.
     */
    public String getProperty(String name) {
        if (_properties.containsKey(name)) {
            return (String) _properties.get(name);
        }
        try {
            return (String) config().get(name);
        } catch (CollaborationException e) {
            return null;
        }
    }

    /** Stored by save(). */
    public void setProperty(String name, String value) throws CollaborationException {
        _properties.put(name, value);
    }

    /** Marks (or unmarks) the user as a moderator in his room presence; moderators only. */
    public void moderate(boolean on) throws CollaborationException {
        XMPPConference j = mustBeJoined();
        Occupant o;
        synchronized (j._occupants) {
            o = (Occupant) j._occupants.get(nick());
        }
        if (!"moderator".equals((o == null) ? j._role : o.role)) {
            throw new CollaborationException("forbidden");
        }
        Packet p = _session.createPacket("presence");
        p.setTo(new JID(_room + "/" + nick()));
        if (on) {
            p.add(_session.createElement("x", MODERATION_NS));
        }
        _session.send(p);
    }

    public Message createMessage() throws CollaborationException {
        Message m = new XMPPMessage(_session);
        m.addRecipient(_room);
        return m;
    }

    public void addMessage(Message message) throws CollaborationException {
        _session.send(((XMPPMessage) message).toPacket(_room, "groupchat", false));
    }

    /**
     * 32 (a question) goes privately to each moderating occupant and fails when there is none. An
     * answer (34, 36, 38, 40) goes privately to the asker, found by his bare originator among the
     * occupants; an approved one (36) also goes to the room carrying the originator, which
     * handleMessage shows as the sender. Other statuses are refused.
     */
    public void addModeratedMessage(Message message, int status, String reason)
            throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        XMPPConference j = mustBeJoined();
        if (status == 32) {
            List nicks = new ArrayList();
            synchronized (j._occupants) {
                for (Iterator i = j._occupants.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry e = (Map.Entry) i.next();
                    if (((Occupant) e.getValue()).moderating) {
                        nicks.add(e.getKey());
                    }
                }
            }
            if (nicks.isEmpty()) {
                throw new CollaborationException("No moderator in " + _room);
            }
            for (Iterator i = nicks.iterator(); i.hasNext(); ) {
                _session.send(moderated(m, _room + "/" + i.next(), "normal", status, reason,
                        null));
            }
        } else if (status == 34 || status == 36 || status == 38 || status == 40) {
            String nick = j.nickOf(XMPPSession.bare(m.getOriginator()));
            if (nick == null) {
                throw new CollaborationException(m.getOriginator() + " is not in " + _room);
            }
            _session.send(moderated(m, _room + "/" + nick, "normal", status, reason, null));
            if (status == 36) {
                _session.send(moderated(m, _room, "groupchat", status, reason,
                        m.getOriginator()));
            }
        } else {
            throw new CollaborationException("No moderation status " + status);
        }
    }

    private Packet moderated(XMPPMessage m, String to, String type, int status, String reason,
                             String originator) throws CollaborationException {
        Packet p = m.toPacket(to, type, false);
        StreamElement x = _session.createElement("x", MODERATION_NS);
        x.setAttributeValue("status", String.valueOf(status));
        x.setAttributeValue("reason", reason);
        x.setAttributeValue("originator", originator);
        p.add(x);
        return p;
    }

    /**
     * Sends each user a direct invitation (XEP-0249) with the message. A manager first gives
     * the invitees the access asked for, when it is not the room's default.
     */
    public void invite(int access, String[] uids, Message message,
                       InviteMessageStatusListener listener) throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        if (access != getDefaultPrivilege() && getPrivilege() >= 16) {
            Map affiliations = new LinkedHashMap();
            for (int i = 0; i < uids.length; i++) {
                affiliations.put(uids[i], toAffiliation(access));
            }
            setAffiliations(affiliations);
        }
        MessagePart[] parts = m.getParts();
        String reason = (parts.length > 0) ? parts[0].getContent() : null;
        for (int i = 0; i < uids.length; i++) {
            String uid = XMPPSession.bare(uids[i]);
            if (listener != null) {
                _service.expectRsvp(_room, uid, listener);
            }
            Packet p = m.toPacket(uid, "normal", false);
            StreamElement x = _session.createElement("x", XMPPConferenceService.CONFERENCE_NS);
            x.setAttributeValue("jid", _room);
            x.setAttributeValue("reason", reason);
            p.add(x);
            _session.send(p);
        }
    }

    /**
     * Off sends "paused", which typingEvent turns into 10 at the other clients.
     */
    public void setTyping(boolean on) throws CollaborationException {
        Packet p = _session.createPacket("message");
        p.setTo(new JID(_room));
        p.setAttributeValue("type", "groupchat");
        p.add(_session.createElement(on ? "composing" : "paused", CHATSTATES_NS));
        _session.send(p);
    }

    public String toString() {
        return getDisplayName();
    }
}
